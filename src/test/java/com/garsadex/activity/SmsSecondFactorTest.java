package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belvirex.hdcity.AppHost;
import com.garsadex.auth.AuthManager;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.UiStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The SMS second factor as the login screen shows it when the gateway stand-in asks for one. */
@RunWith(RobolectricTestRunner.class)
public class SmsSecondFactorTest {

    @Test
    public void smsDialogCountsDownAndTheCodeCompletesTheLogin() throws Exception {
        Properties gateway = LoginScreenHost.gateway();
        AuthManager manager = AuthManager.getInstance();
        EasyappUtil gate = LoginScreenHost.loginScreen(manager, gateway);
        try {
            gate.vpnSession.setLoginParam(AuthKeys.USER_NAME, gateway.getProperty("factor-user"));
            gate.vpnSession.setLoginParam(AuthKeys.PASSWORD, gateway.getProperty("password"));
            assertTrue(gate.vpnSession.vpnLogin(1));
            assertTrue(AppHost.await(() -> LoginScreenHost.shownBy(gate, SmsAuthDialog.class) != null, 5));
            Dialog sms = LoginScreenHost.shownBy(gate, SmsAuthDialog.class);
            assertTrue(sms.isShowing());

            // the resend button waits out the gateway's countdown, a second at a time
            Button resend = LoginScreenHost.button(sms.getWindow().getDecorView(), LocaleResources.resources.smsGetCodeText);
            int first = secondsLeft(resend);
            assertTrue(first > 50 && first <= 60);
            assertFalse(resend.isEnabled());
            assertTrue(AppHost.await(() -> secondsLeft(resend) < first, 5));
            assertFalse(resend.isEnabled());

            List<EditText> edits = new ArrayList<EditText>();
            LoginScreenHost.collect(sms.getWindow().getDecorView(), EditText.class, edits);
            edits.get(0).setText(gateway.getProperty("second-factor-code"));
            LoginScreenHost.button(sms.getWindow().getDecorView(), UiStrings.strings.CONFIRM).performClick();

            assertTrue(AppHost.await(manager::isLoggedIn, 5));
            // no inject time is set here, so the expiry check stops entry with its alert
            assertTrue(AppHost.await(() -> LoginScreenHost.shownBy(gate, AlertDialog.class) != null, 5));
            AlertDialog alert = LoginScreenHost.shownBy(gate, AlertDialog.class);
            assertEquals(UiStrings.text.mamExpired, shadowOf(alert).getMessage().toString());
            // and its button logs the session out again
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(AppHost.await(() -> !manager.isLoggedIn(), 5));
        } finally {
            manager.removeListener(gate);
        }
    }

    /** The seconds the resend button shows, "Send Again(59)" -> 59. */
    private static int secondsLeft(Button resend) {
        String text = resend.getText().toString();
        return Integer.parseInt(text.substring(text.indexOf('(') + 1, text.indexOf(')')));
    }
}
