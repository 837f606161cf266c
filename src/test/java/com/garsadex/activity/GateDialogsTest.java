package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.belvirex.hdcity.AppHost;
import com.garsadex.activitylock.ActivityMonitor;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.vpn.common.UiStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;

/** The gate's permission, aWork and connectivity checks before login with their choices, and the toast queue it posts notices through. */
@RunWith(RobolectricTestRunner.class)
public class GateDialogsTest {

    @Test
    public void queuedToastsShowOneAfterAnother() throws Exception {
        int before = ShadowToast.shownToastCount();
        ToastQueue queue = ToastQueue.getInstance();
        queue.show(RuntimeEnvironment.getApplication(), "first", 300L);
        queue.show(RuntimeEnvironment.getApplication(), "second", 300L);

        // the worker shows the first at once and holds the second back for the hold time
        assertTrue(AppHost.await(() -> ShadowToast.shownToastCount() > before, 5));
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertTrue(AppHost.await(() -> ShadowToast.shownToastCount() == before + 2, 5));
        assertEquals("second", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkAtLineSelectionShowsInitErrorAndContinueSelectsAgain() throws Exception {
        Intent auth = authIntent();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ActivityController<EasyappUtil> controller = Robolectric.buildActivity(EasyappUtil.class, auth).setup();
        EasyappUtil gate = controller.get();
        // the line answers, but with no network it is dropped and the init error is shown
        assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && UiStrings.resources.initErrorMessage.equals(
                        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5));
        assertNull(gate.vpnAddr);

        // back on the network, "continue" selects the line again and keeps it
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(() -> "127.0.0.1".equals(gate.vpnAddr), 5));
        controller.destroy();
    }

    @Test
    public void ungrantedStoragePermissionIsAskedForAndADenialOffersSettings() throws Exception {
        Intent auth = authIntent();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a new process: the activity monitor that exitApp stops is not yet registered
        ReflectionHelpers.setField(ActivityMonitor.getInstance(), "registered", false);
        ActivityController<EasyappUtil> controller = Robolectric.buildActivity(EasyappUtil.class, auth).setup();
        EasyappUtil gate = controller.get();

        // the rationale comes first; its button asks the system for the permission
        assertEquals(UiStrings.text.permissionTitle, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(gate).getLastRequestedPermission().requestedPermissions));

        // refused: the settings choice is offered; it opens the app's settings and ends the process
        gate.onRequestPermissionsResult(6, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(UiStrings.text.permissionDeniedMessage,
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(0, exitStatusOf(() -> ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        Intent settings = shadowOf(gate).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + gate.getPackageName(), settings.getDataString());

        // granted on a second ask: the gate goes on to select the line
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gate.onRequestPermissionsResult(6, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(AppHost.await(() -> "127.0.0.1".equals(gate.vpnAddr), 5));
        controller.destroy();
    }

    @Test
    public void workModeWithoutAworkAsksForItAndItsChoiceOpensUninstall() throws Exception {
        SafeConfig config = SafeConfigManager.getInstance().getConfig();
        config.platform = 1;
        try {
            Intent auth = authIntent();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityController<EasyappUtil> controller = Robolectric.buildActivity(EasyappUtil.class, auth).setup();
            EasyappUtil gate = controller.get();
            // no aWork app on the device: its install notice stops the gate before line selection
            assertTrue(AppHost.await(() -> LoginScreenHost.shownBy(gate, PlainDialog.class) != null, 5));
            assertNull(gate.vpnAddr);
            LoginScreenHost.button(LoginScreenHost.shownBy(gate, PlainDialog.class).getWindow().getDecorView(),
                    UiStrings.text.positiveButton).performClick();
            Intent uninstall = shadowOf(gate).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
            assertEquals("package:" + gate.getPackageName(), uninstall.getDataString());
            controller.destroy();
        } finally {
            config.platform = 0;
        }
    }

    /** The launcher's start as the host gives it, on a device with an android id: the gate's intent. */
    public static Intent authIntent() throws Exception {
        Intent auth = shadowOf(AppHost.launch().get()).getNextStartedActivity();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2a8c0d9e1b4a37");
        return auth;
    }

    /** Runs the action and the main looper; the status the app ended its process with, -1 if it did not. */
    @SuppressWarnings("removal")
    private static int exitStatusOf(Runnable action) {
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException ended) {
            // the process would have ended here
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
