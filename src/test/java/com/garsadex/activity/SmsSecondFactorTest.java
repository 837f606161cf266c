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
        Properties gateway = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("sauth-forward.properties")) {
            gateway.load(in);
        }
        AuthManager manager = AuthManager.getInstance();
        assertTrue(manager.startVpnInit(gateway.getProperty("gateway-address"),
                Integer.parseInt(gateway.getProperty("gateway-port"))));
        shadowOf(Looper.getMainLooper()).idle();

        // the login screen with the state its onCreate/startVpnAuthFlow give it before a login
        EasyappUtil gate = Robolectric.buildActivity(EasyappUtil.class).get();
        gate.authManager = manager;
        gate.vpnSession = manager.getVpnSession();
        ReflectionHelpers.setField(gate, "safeConfigManager", SafeConfigManager.getInstance());
        ReflectionHelpers.setField(gate, "settings", SafeConfigManager.getInstance().getConfig());
        manager.addListener(gate);
        try {
            gate.vpnSession.setLoginParam(AuthKeys.USER_NAME, gateway.getProperty("factor-user"));
            gate.vpnSession.setLoginParam(AuthKeys.PASSWORD, gateway.getProperty("password"));
            assertTrue(gate.vpnSession.vpnLogin(1));
            assertTrue(AppHost.await(() -> shownBy(gate, SmsAuthDialog.class) != null, 5));
            Dialog sms = shownBy(gate, SmsAuthDialog.class);
            assertTrue(sms.isShowing());

            // the resend button waits out the gateway's countdown, a second at a time
            Button resend = button(sms.getWindow().getDecorView(), LocaleResources.resources.smsGetCodeText);
            int first = secondsLeft(resend);
            assertTrue(first > 50 && first <= 60);
            assertFalse(resend.isEnabled());
            assertTrue(AppHost.await(() -> secondsLeft(resend) < first, 5));
            assertFalse(resend.isEnabled());

            List<EditText> edits = new ArrayList<EditText>();
            collect(sms.getWindow().getDecorView(), EditText.class, edits);
            edits.get(0).setText(gateway.getProperty("second-factor-code"));
            button(sms.getWindow().getDecorView(), UiStrings.strings.CONFIRM).performClick();

            assertTrue(AppHost.await(manager::isLoggedIn, 5));
            // no inject time is set here, so the expiry check stops entry with its alert
            assertTrue(AppHost.await(() -> shownBy(gate, AlertDialog.class) != null, 5));
            AlertDialog alert = shownBy(gate, AlertDialog.class);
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

    private static Button button(View root, String textStart) {
        List<Button> buttons = new ArrayList<Button>();
        collect(root, Button.class, buttons);
        for (Button b : buttons) {
            if (b.getText().toString().startsWith(textStart)) {
                return b;
            }
        }
        throw new AssertionError("no button " + textStart);
    }

    /** The last dialog of this type the given activity has shown (other tests' screens may still listen). */
    private static <T extends Dialog> T shownBy(Activity owner, Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != owner) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c == owner && type.isInstance(d)) {
                found = type.cast(d);
            }
        }
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }
}
