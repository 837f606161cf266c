package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvirex.hdcity.AppHost;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.common.LocaleResources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The token, challenge and next-password second factors as the login screen shows them for the
 * gateway stand-in's factor-user-7, -6 and -1 accounts; a right token, challenge answer or next
 * password ends at the expiry alert.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherSecondFactorsTest {
    private Properties gateway;
    private AuthManager manager;
    private EasyappUtil gate;

    @Before
    public void loginScreen() throws Exception {
        gateway = LoginScreenHost.gateway();
        manager = AuthManager.getInstance();
        gate = LoginScreenHost.loginScreen(manager, gateway);
    }

    @After
    public void stopListening() {
        manager.removeListener(gate);
    }

    @Test
    public void tokenDialogTakesTheCode() throws Exception {
        login("factor-user-7");
        assertTrue(AppHost.await(() -> LoginScreenHost.shownBy(gate, BaseAuthDialog.class) != null, 5));
        LoginScreenHost.enterCode(LoginScreenHost.shownBy(gate, BaseAuthDialog.class),
                gateway.getProperty("second-factor-code"));
        LoginScreenHost.expiryAlertEndsTheLogin(gate, manager);
    }

    @Test
    public void challengeDialogShowsTheServersMessage() throws Exception {
        login("factor-user-6");
        assertTrue(AppHost.await(() -> LoginScreenHost.shownBy(gate, TipsDialog.class) != null, 5));
        TipsDialog challenge = LoginScreenHost.shownBy(gate, TipsDialog.class);
        List<TextView> texts = new ArrayList<TextView>();
        LoginScreenHost.collect(challenge.getWindow().getDecorView(), TextView.class, texts);
        boolean shown = false;
        for (TextView t : texts) {
            shown |= t.getText().toString().endsWith(gateway.getProperty("challenge-message"));
        }
        assertTrue(shown);
        LoginScreenHost.enterCode(challenge, gateway.getProperty("second-factor-code"));
        LoginScreenHost.expiryAlertEndsTheLogin(gate, manager);
    }

    @Test
    public void nextPassScreenTakesTheSecondPassword() throws Exception {
        login("factor-user-1");
        Intent started = AppHost.await(() -> shadowOf(gate).peekNextStartedActivity() != null, 5)
                ? shadowOf(gate).getNextStartedActivity() : null;
        assertEquals(NextPassAuthActivity.class.getName(), started.getComponent().getClassName());
        NextPassAuthActivity next = Robolectric.buildActivity(NextPassAuthActivity.class, started).setup().get();
        try {
            View root = next.getWindow().getDecorView();
            List<EditText> edits = new ArrayList<EditText>();
            LoginScreenHost.collect(root, EditText.class, edits);
            edits.get(0).setText(gateway.getProperty("factor-user-1"));
            edits.get(1).setText(gateway.getProperty("second-factor-code"));
            LoginScreenHost.button(root, LocaleResources.resources.next).performClick();
            // the next-pass screen closes and the login screen hears of the success
            assertTrue(AppHost.await(next::isFinishing, 5));
            LoginScreenHost.expiryAlertEndsTheLogin(gate, manager);
        } finally {
            next.onCancel();
        }
    }

    private void login(String account) {
        gate.vpnSession.setLoginParam(AuthKeys.USER_NAME, gateway.getProperty(account));
        gate.vpnSession.setLoginParam(AuthKeys.PASSWORD, gateway.getProperty("password"));
        assertTrue(gate.vpnSession.vpnLogin(1));
    }
}
