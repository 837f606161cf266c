package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belvirex.hdcity.AppHost;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.LocaleResources;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * From the app's start, a login the server answers with its password-change redirect leads to the password policy
 * screen, which sends the new password to the gateway stand-in's HTTPS service. The gateway keeps the change for
 * the process, so the test that makes it runs last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PasswordChangeTest {

    @Test
    public void aPolicyScreenShowsTheGatewaysPasswordRules() throws Exception {
        Properties gateway = LoginScreenHost.gateway();
        ActivityController<EasyappUtil> controller = LoginScreenHost.startedLoginScreen();
        PasswordPolicyActivity screen = policyScreen(controller.get(), gateway);
        // the rules the gateway's policy page gives replace the redirect's text: its minimum length among them
        String length = LocaleResources.resources.passwordTooShort + " " + gateway.getProperty("password-min-length");
        assertTrue(AppHost.await(() -> shows(screen, LocaleResources.resources.passwordRulesHint, length), 15));
        controller.destroy();
    }

    @Test
    public void serverAskingForANewPasswordOpensThePolicyScreenWhichShowsTheGatewaysRefusal() throws Exception {
        Properties gateway = LoginScreenHost.gateway();
        ActivityController<EasyappUtil> controller = LoginScreenHost.startedLoginScreen();
        PasswordPolicyActivity screen = policyScreen(controller.get(), gateway);
        // shorter than the gateway's minimum: it answers code 7, the screen stays and shows its text
        submit(screen, "new-demo123".substring(0, Integer.parseInt(gateway.getProperty("password-min-length")) - 1));
        assertTrue(AppHost.await(() -> LocaleResources.resources.passwordChangeResults[7]
                .equals(ShadowToast.getTextOfLatestToast()), 15));
        assertFalse(screen.isFinishing());
        controller.destroy();
    }

    @Test
    public void theChangedPasswordLogsInToTheExpiryAlert() throws Exception {
        Properties gateway = LoginScreenHost.gateway();
        ActivityController<EasyappUtil> controller = LoginScreenHost.startedLoginScreen();
        EasyappUtil gate = controller.get();
        PasswordPolicyActivity screen = policyScreen(gate, gateway);
        submit(screen, "new-demo123");
        // the gateway answers 0: the screen closes and the new password logs in, up to the expiry check
        assertTrue(AppHost.await(screen::isFinishing, 15));
        LoginScreenHost.login(gate, gateway.getProperty("expired-user"), "new-demo123");
        LoginScreenHost.expiryAlertEndsTheLogin(gate, AuthManager.getInstance());
        controller.destroy();
    }

    /** Logs in with the account whose password the server wants changed and follows its alert to the policy screen. */
    private static PasswordPolicyActivity policyScreen(EasyappUtil gate, Properties gateway) {
        LoginScreenHost.login(gate, gateway.getProperty("expired-user"), gateway.getProperty("password"));
        assertTrue(AppHost.await(() -> LoginScreenHost.shownBy(gate, AlertDialog.class) != null, 5));
        AlertDialog alert = LoginScreenHost.shownBy(gate, AlertDialog.class);
        assertEquals(LocaleResources.resources.illegalPasswordMessage, shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // a phone gets the policy screen
        Intent policy = shadowOf(gate).getNextStartedActivity();
        assertEquals(PasswordPolicyActivity.class.getName(), policy.getComponent().getClassName());
        PasswordPolicyActivity screen = Robolectric.buildActivity(PasswordPolicyActivity.class, policy).setup().get();
        return screen;
    }

    /** Whether a text of the screen starts with start and holds part. */
    private static boolean shows(PasswordPolicyActivity screen, String start, String part) {
        List<TextView> texts = new ArrayList<TextView>();
        LoginScreenHost.collect(screen.getWindow().getDecorView(), TextView.class, texts);
        boolean shown = false;
        for (TextView t : texts) {
            shown |= t.getText().toString().startsWith(start) && t.getText().toString().contains(part);
        }
        return shown;
    }

    /** Types the new password into both fields (the screen asks for it twice) and confirms. */
    private static void submit(PasswordPolicyActivity screen, String password) {
        List<EditText> edits = new ArrayList<EditText>();
        LoginScreenHost.collect(screen.getWindow().getDecorView(), EditText.class, edits);
        assertEquals(2, edits.size());
        edits.get(0).setText(password);
        edits.get(1).setText(password);
        List<TextView> texts = new ArrayList<TextView>();
        LoginScreenHost.collect(screen.getWindow().getDecorView(), TextView.class, texts);
        for (TextView t : texts) {
            if (LocaleResources.resources.changePwdConfirmText.equals(t.getText().toString())) {
                t.performClick();
            }
        }
    }
}
