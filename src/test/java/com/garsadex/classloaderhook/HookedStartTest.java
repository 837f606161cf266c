package com.garsadex.classloaderhook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.belvirex.hdcity.AppHost;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.LoginScreenHost;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.UiStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class HookedStartTest {

    @Test
    public void launcherStartGoesThroughTheLoginGate() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HookedApplication);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(HookedActivity.class.getName(), info.activityInfo.name);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        HookedActivity hooked = Robolectric.buildActivity(HookedActivity.class, launch).setup().get();
        // an opaque window started from the launcher waits for its enter animation, at most 600 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent auth = shadowOf(hooked).getNextStartedActivity();
        assertNotNull(auth);
        assertEquals(EasyappUtil.class.getName(), auth.getComponent().getClassName());
        assertTrue(hooked.isFinishing());

        // the device has a mounted external storage and an android id, and the user has granted
        // the storage permission the auth activity asks for
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getApplication().getCacheDir() + "/sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2a8c0d9e1b4a37");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<EasyappUtil> controller = Robolectric.buildActivity(EasyappUtil.class, auth).setup();
        Activity gate = controller.get();
        // the line is selected and the gateway's first login finds no session: the login screen shows
        assertTrue(AppHost.await(() -> button(gate, LocaleResources.resources.loginText) != null, 5));

        Properties gateway = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("sauth-forward.properties")) {
            gateway.load(in);
        }
        // a wrong password: the gateway's error text shows and the login screen stays
        login(gate, gateway.getProperty("user"), "not-" + gateway.getProperty("password"));
        assertTrue(AppHost.await(() -> alertSays("user name or password is wrong"), 5));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(button(gate, LocaleResources.resources.loginText));
        assertNull(shadowOf(gate).getNextStartedActivity());

        // the configured user and password pass the gateway and reach the inject-time expiry check
        login(gate, gateway.getProperty("user"), gateway.getProperty("password"));
        assertTrue(AppHost.await(() -> alertSays(UiStrings.text.mamExpired), 5));
        // the alert's button logs the session out again; the user activity is not started
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.await(() -> !AuthManager.getInstance().isLoggedIn(), 5));
        assertNull(shadowOf(gate).getNextStartedActivity());
        controller.destroy();
    }

    public static void login(Activity gate, String user, String password) {
        List<EditText> edits = new ArrayList<EditText>();
        LoginScreenHost.collect(gate.getWindow().getDecorView(), EditText.class, edits);
        edits.get(0).setText(user);
        edits.get(1).setText(password);
        button(gate, LocaleResources.resources.loginText).performClick();
    }

    private static boolean alertSays(String text) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() && text.equals(String.valueOf(shadowOf(alert).getMessage()));
    }

    public static Button button(Activity activity, String text) {
        List<Button> buttons = new ArrayList<Button>();
        LoginScreenHost.collect(activity.getWindow().getDecorView(), Button.class, buttons);
        for (Button b : buttons) {
            if (b.isShown() && text.equals(b.getText().toString())) {
                return b;
            }
        }
        return null;
    }
}
