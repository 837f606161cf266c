package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvirex.hdcity.AppHost;
import com.garsadex.auth.AuthManager;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.UiStrings;

import org.junit.After;
import org.junit.Before;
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

/**
 * The token, challenge and next-password second factors as the login screen shows them for the
 * gateway stand-in's factor-user-7, -6 and -1 accounts; a right token or challenge answer ends at
 * the expiry alert, a right next password closes the next-pass screen logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherSecondFactorsTest {
    private final Properties gateway = new Properties();
    private AuthManager manager;
    private EasyappUtil gate;

    @Before
    public void loginScreen() throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("sauth-forward.properties")) {
            gateway.load(in);
        }
        manager = AuthManager.getInstance();
        assertTrue(manager.startVpnInit(gateway.getProperty("gateway-address"),
                Integer.parseInt(gateway.getProperty("gateway-port"))));
        shadowOf(Looper.getMainLooper()).idle();

        // the login screen with the state its onCreate/startVpnAuthFlow give it before a login
        gate = Robolectric.buildActivity(EasyappUtil.class).get();
        gate.authManager = manager;
        gate.vpnSession = manager.getVpnSession();
        ReflectionHelpers.setField(gate, "safeConfigManager", SafeConfigManager.getInstance());
        ReflectionHelpers.setField(gate, "settings", SafeConfigManager.getInstance().getConfig());
        manager.addListener(gate);
    }

    @After
    public void stopListening() {
        manager.removeListener(gate);
    }

    @Test
    public void tokenDialogTakesTheCode() throws Exception {
        login("factor-user-7");
        assertTrue(AppHost.await(() -> shownBy(gate, BaseAuthDialog.class) != null, 5));
        answer(shownBy(gate, BaseAuthDialog.class));
        expiryAlertEndsTheLogin();
    }

    @Test
    public void challengeDialogShowsTheServersMessage() throws Exception {
        login("factor-user-6");
        assertTrue(AppHost.await(() -> shownBy(gate, TipsDialog.class) != null, 5));
        TipsDialog challenge = shownBy(gate, TipsDialog.class);
        List<TextView> texts = new ArrayList<TextView>();
        collect(challenge.getWindow().getDecorView(), TextView.class, texts);
        boolean shown = false;
        for (TextView t : texts) {
            shown |= t.getText().toString().endsWith(gateway.getProperty("challenge-message"));
        }
        assertTrue(shown);
        answer(challenge);
        expiryAlertEndsTheLogin();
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
            collect(root, EditText.class, edits);
            edits.get(0).setText(gateway.getProperty("factor-user-1"));
            edits.get(1).setText(gateway.getProperty("second-factor-code"));
            button(root, LocaleResources.resources.next).performClick();
            // the next-pass screen takes the completion itself (its callback consumes it) and closes
            assertTrue(AppHost.await(manager::isLoggedIn, 5));
            assertTrue(AppHost.await(next::isFinishing, 5));
            assertTrue(next.vpnSession.vpnLogout());
            assertTrue(AppHost.await(() -> !manager.isLoggedIn(), 5));
        } finally {
            next.onCancel();
        }
    }

    private void login(String account) {
        gate.vpnSession.setLoginParam(AuthKeys.USER_NAME, gateway.getProperty(account));
        gate.vpnSession.setLoginParam(AuthKeys.PASSWORD, gateway.getProperty("password"));
        assertTrue(gate.vpnSession.vpnLogin(1));
    }

    private void answer(Dialog dialog) {
        assertTrue(dialog.isShowing());
        List<EditText> edits = new ArrayList<EditText>();
        collect(dialog.getWindow().getDecorView(), EditText.class, edits);
        edits.get(0).setText(gateway.getProperty("second-factor-code"));
        button(dialog.getWindow().getDecorView(), UiStrings.strings.CONFIRM).performClick();
    }

    /** No inject time is set here, so the expiry check stops entry with its alert, whose button logs out. */
    private void expiryAlertEndsTheLogin() throws Exception {
        assertTrue(AppHost.await(manager::isLoggedIn, 5));
        assertTrue(AppHost.await(() -> shownBy(gate, AlertDialog.class) != null, 5));
        AlertDialog alert = shownBy(gate, AlertDialog.class);
        assertEquals(UiStrings.text.mamExpired, shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.await(() -> !manager.isLoggedIn(), 5));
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
