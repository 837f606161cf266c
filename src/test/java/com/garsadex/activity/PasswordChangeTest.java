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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvirex.hdcity.AppHost;
import com.garsadex.auth.AuthManager;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.common.LocaleResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A login the server answers with its password-change redirect leads to the password policy screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    @Test
    public void serverAskingForANewPasswordOpensThePolicyScreen() throws Exception {
        Properties gateway = LoginScreenHost.gateway();
        AuthManager manager = AuthManager.getInstance();
        EasyappUtil gate = LoginScreenHost.loginScreen(manager, gateway);
        try {
            gate.vpnSession.setLoginParam(AuthKeys.USER_NAME, gateway.getProperty("expired-user"));
            gate.vpnSession.setLoginParam(AuthKeys.PASSWORD, gateway.getProperty("password"));
            assertTrue(gate.vpnSession.vpnLogin(1));
            assertTrue(AppHost.await(() -> LoginScreenHost.shownBy(gate, AlertDialog.class) != null, 5));
            AlertDialog alert = LoginScreenHost.shownBy(gate, AlertDialog.class);
            assertEquals(LocaleResources.resources.illegalPasswordMessage, shadowOf(alert).getMessage().toString());
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // a phone gets the policy screen, told which rule the old password broke
            Intent policy = shadowOf(gate).getNextStartedActivity();
            assertEquals(PasswordPolicyActivity.class.getName(), policy.getComponent().getClassName());
            PasswordPolicyActivity screen = Robolectric.buildActivity(PasswordPolicyActivity.class, policy).setup().get();
            List<TextView> texts = new ArrayList<TextView>();
            LoginScreenHost.collect(screen.getWindow().getDecorView(), TextView.class, texts);
            boolean policyShown = false;
            for (TextView t : texts) {
                policyShown |= t.getText().toString().startsWith(LocaleResources.resources.passwordNotComply);
            }
            assertTrue(policyShown);

            List<EditText> edits = new ArrayList<EditText>();
            LoginScreenHost.collect(screen.getWindow().getDecorView(), EditText.class, edits);
            // the screen asks for the new password twice
            assertEquals(2, edits.size());
            edits.get(0).setText("new-demo123");
            edits.get(1).setText("new-demo123");
            for (TextView t : texts) {
                if (LocaleResources.resources.changePwdConfirmText.equals(t.getText().toString())) {
                    t.performClick();
                }
            }
            // no password service answers on this machine: the screen stays and says the change failed
            assertTrue(AppHost.await(() -> LocaleResources.resources.unknownError.equals(ShadowToast.getTextOfLatestToast()), 15));
            assertFalse(screen.isFinishing());
        } finally {
            manager.removeListener(gate);
        }
    }
}
