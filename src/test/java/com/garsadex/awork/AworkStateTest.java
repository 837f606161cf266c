package com.garsadex.awork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AworkStateTest {

    /** With aWork installed, its login-state broadcast and its removal reach the listener EasyappUtil sets; its update-cancel broadcast is kept. */
    @Test
    public void loginStateBroadcastAndRemovalReachListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installAwork(app);

        final int[] changes = new int[1];
        AworkManager manager = AworkManager.getInstance(app);
        manager.init();
        manager.setListener(() -> changes[0]++);
        assertTrue(manager.isInstalled());

        app.sendBroadcast(new Intent("com.garsadex.action.ACTION_WORK_LOGIN_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);

        // the user turned down aWork's update prompt for this app
        assertFalse(manager.userCancelledUpdate);
        app.sendBroadcast(new Intent("com.garsadex.action.SAPP_UPDATE_CANCEL"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.userCancelledUpdate);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.garsadex.vpn.client.awork.std")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, changes[0]);
        assertFalse(manager.isInstalled());
    }

    /** A new process (no manager nor aWork state from an earlier application) on a device with the aWork app installed. */
    public static void installAwork(Application app) throws Exception {
        Field instance = AworkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field initialized = WorkConfig.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(WorkConfig.getInstance(), false);
        ResolveInfo aWork = new ResolveInfo();
        aWork.activityInfo = new ActivityInfo();
        aWork.activityInfo.packageName = "com.garsadex.vpn.client.awork.std";
        aWork.activityInfo.name = "com.garsadex.vpn.client.awork.std.PullActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.garsadex.action.ACTION_PULL_AWORK"), aWork);
    }
}
