package com.garsadex.classloaderhook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.belvirex.hdcity.activity.MainActivity;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.ssl.vpn.common.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HookedStartTest {

    @Test
    public void launcherStartGoesThroughHookedActivityToMainActivity() {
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

        // the device has a mounted external storage and an android id, the user has granted the
        // storage permission the auth activity asks for, and an earlier login authorized the device
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getApplication().getCacheDir() + "/sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2a8c0d9e1b4a37");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedPrefsUtils.put("IS_AUTHORED_BOO1L", true);
        Activity gate = Robolectric.buildActivity(EasyappUtil.class, auth).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent user = shadowOf(gate).getNextStartedActivity();
        assertNotNull(user);
        assertEquals(MainActivity.class.getName(), user.getComponent().getClassName());
    }
}
