package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belvirex.hdcity.AppHost;
import com.garsadex.activitylock.LockConfigManager;
import com.garsadex.auth.AuthManager;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.UiStrings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The login screen driven against the gateway stand-in, shared by the second-factor and password-change tests. */
public class LoginScreenHost {

    static Properties gateway() throws Exception {
        Properties gateway = new Properties();
        try (InputStream in = LoginScreenHost.class.getClassLoader().getResourceAsStream("sauth-forward.properties")) {
            gateway.load(in);
        }
        return gateway;
    }

    /** Inits the gateway, then gives the login screen the state its onCreate/startVpnAuthFlow give it before a login. */
    static EasyappUtil loginScreen(AuthManager manager, Properties gateway) {
        assertTrue(manager.startVpnInit(gateway.getProperty("gateway-address"),
                Integer.parseInt(gateway.getProperty("gateway-port"))));
        shadowOf(Looper.getMainLooper()).idle();

        EasyappUtil gate = Robolectric.buildActivity(EasyappUtil.class).get();
        gate.authManager = manager;
        gate.vpnSession = manager.getVpnSession();
        ReflectionHelpers.setField(gate, "safeConfigManager", SafeConfigManager.getInstance());
        ReflectionHelpers.setField(gate, "settings", SafeConfigManager.getInstance().getConfig());
        manager.addListener(gate);
        return gate;
    }

    /** The launcher's start as the host gives it, on a device with an android id: the gate's intent. */
    public static Intent authIntent() throws Exception {
        Intent auth = shadowOf(AppHost.launch().get()).getNextStartedActivity();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2a8c0d9e1b4a37");
        // a new process: the lock's settings are not read yet
        LockConfigManager lock = LockConfigManager.getInstance();
        lock.stopTimer();
        ReflectionHelpers.setField(lock, "initialized", false);
        ReflectionHelpers.setField(lock, "resourceCheckEnabled", true);
        ReflectionHelpers.setField(lock, "authService", null);
        return auth;
    }

    /** The launcher's start, with the storage permission granted, up to the login form after line selection. */
    static ActivityController<EasyappUtil> startedLoginScreen() throws Exception {
        Intent auth = authIntent();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<EasyappUtil> controller = Robolectric.buildActivity(EasyappUtil.class, auth).setup();
        assertTrue(AppHost.await(() -> shownButton(controller.get(), LocaleResources.resources.loginText) != null, 5));
        return controller;
    }

    /** Types user and password into the login form and logs in. */
    public static void login(Activity gate, String user, String password) {
        List<EditText> edits = new ArrayList<EditText>();
        collect(gate.getWindow().getDecorView(), EditText.class, edits);
        edits.get(0).setText(user);
        edits.get(1).setText(password);
        shownButton(gate, LocaleResources.resources.loginText).performClick();
    }

    /** The shown button of the activity with this text; null if there is none. */
    public static Button shownButton(Activity activity, String text) {
        List<Button> buttons = new ArrayList<Button>();
        collect(activity.getWindow().getDecorView(), Button.class, buttons);
        for (Button b : buttons) {
            if (b.isShown() && text.equals(b.getText().toString())) {
                return b;
            }
        }
        return null;
    }

    /** Types the gateway's code into the second-factor dialog and confirms it. */
    static void enterCode(Dialog dialog, String code) {
        assertTrue(dialog.isShowing());
        List<EditText> edits = new ArrayList<EditText>();
        collect(dialog.getWindow().getDecorView(), EditText.class, edits);
        edits.get(0).setText(code);
        button(dialog.getWindow().getDecorView(), UiStrings.strings.CONFIRM).performClick();
    }

    /** No inject time is set here, so the expiry check stops entry with its alert, whose button logs out. */
    static void expiryAlertEndsTheLogin(Activity gate, AuthManager manager) throws Exception {
        assertTrue(AppHost.await(manager::isLoggedIn, 5));
        assertTrue(AppHost.await(() -> shownBy(gate, AlertDialog.class) != null, 5));
        AlertDialog alert = shownBy(gate, AlertDialog.class);
        assertEquals(UiStrings.text.mamExpired, shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.await(() -> !manager.isLoggedIn(), 5));
    }

    static Button button(View root, String textStart) {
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
    static <T extends Dialog> T shownBy(Activity owner, Class<T> type) {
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

    /** The first view of this type under the root, depth first; null if there is none. */
    static <T extends View> T first(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every view of this type under v (v too), depth first. */
    public static <T extends View> void collect(View v, Class<T> type, List<T> out) {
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
