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
import com.garsadex.ssl.vpn.common.UiStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** The gate's permission and connectivity checks before login with their choices, and the toast queue it posts notices through. */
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
        Intent auth = shadowOf(AppHost.launch().get()).getNextStartedActivity();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2a8c0d9e1b4a37");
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
        Intent auth = shadowOf(AppHost.launch().get()).getNextStartedActivity();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2a8c0d9e1b4a37");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<EasyappUtil> controller = Robolectric.buildActivity(EasyappUtil.class, auth).setup();
        EasyappUtil gate = controller.get();

        // the rationale comes first; its button asks the system for the permission
        assertEquals(UiStrings.text.permissionTitle, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(gate).getLastRequestedPermission().requestedPermissions));

        // refused: the settings choice is offered
        gate.onRequestPermissionsResult(6, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(UiStrings.text.permissionDeniedMessage,
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // granted on a second ask: the gate goes on to select the line
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gate.onRequestPermissionsResult(6, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(AppHost.await(() -> "127.0.0.1".equals(gate.vpnAddr), 5));
        controller.destroy();
    }
}
