package com.garsadex.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import com.belvirex.hdcity.AppHost;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.common.LocaleResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

            LoginScreenHost.enterCode(sms, gateway.getProperty("second-factor-code"));
            LoginScreenHost.expiryAlertEndsTheLogin(gate, manager);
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
