package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belvirex.hdcity.AppHost;
import com.garsadex.activity.view.CertAuthView;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.UiStrings;
import com.garsadex.ssl.vpn.common.VersionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Certificate logins from the app's start against the gateway stand-in, with a test certificate (demo.p12,
 * password certpass) whose subject's common name is the settings' account "demo".
 */
@RunWith(RobolectricTestRunner.class)
public class CertLoginTest {
    private static final String CERT = "demo.p12";

    @Before
    public void keepTheCertificate() throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(CERT)) {
            Files.copy(in, new java.io.File(VersionUtils.getCertDirectory(), CERT).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The certificate tab: a certificate chosen with its password logs in, up to the expiry alert. */
    @Test
    public void certificateTabLogsInWithTheChosenCertificate() throws Exception {
        ActivityController<EasyappUtil> controller = LoginScreenHost.startedLoginScreen();
        EasyappUtil gate = controller.get();
        LoginScreenHost.shownButton(gate, LocaleResources.resources.certAuth).performClick();
        // the tab's certificate button (its text is the tab's)
        LoginScreenHost.first(LoginScreenHost.first(gate.getWindow().getDecorView(), CertAuthView.class),
                Button.class).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(gate).getNextStartedActivityForResult();
        CertManageActivity screen = Robolectric.buildActivity(CertManageActivity.class, pick.intent).setup().get();
        choose(screen);
        shadowOf(gate).receiveResult(pick.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        LoginScreenHost.shownButton(gate, LocaleResources.resources.loginText).performClick();
        LoginScreenHost.expiryAlertEndsTheLogin(gate, AuthManager.getInstance());
        controller.destroy();
    }

    /** An account the gateway asks a certificate for: the certificate screen logs in, up to the expiry alert. */
    @Test
    public void certificateSecondFactorEndsTheLogin() throws Exception {
        ActivityController<EasyappUtil> controller = LoginScreenHost.startedLoginScreen();
        EasyappUtil gate = controller.get();
        Properties gateway = LoginScreenHost.gateway();
        LoginScreenHost.login(gate, gateway.getProperty("factor-user-0"), gateway.getProperty("password"));
        assertTrue(AppHost.await(() -> shadowOf(gate).peekNextStartedActivity() != null, 5));
        Intent second = shadowOf(gate).getNextStartedActivity();
        assertEquals(CertManageActivity.class.getName(), second.getComponent().getClassName());
        CertManageActivity screen = Robolectric.buildActivity(CertManageActivity.class, second).setup().get();
        choose(screen);
        assertTrue(AppHost.await(screen::isFinishing, 5));
        LoginScreenHost.expiryAlertEndsTheLogin(gate, AuthManager.getInstance());
        controller.destroy();
    }

    /** Chooses the test certificate in the certificate screen and gives its password. */
    private static void choose(CertManageActivity screen) {
        ListView list = LoginScreenHost.first(screen.getWindow().getDecorView(), ListView.class);
        int position = CertManageTest.position(list, CERT);
        list.performItemClick(null, position, position);
        LoginScreenHost.button(screen.getWindow().getDecorView(), UiStrings.strings.ADD).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        LoginScreenHost.first(prompt.getWindow().getDecorView(), EditText.class).setText("certpass");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
