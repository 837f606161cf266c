package com.garsadex.watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.garsadex.activitylock.ForegroundTracker;
import com.garsadex.awork.AworkManager;
import com.garsadex.sec.providerhook.MediaProviderUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WatcherPackageChangeTest {

    private Application app;

    /** A new process with the app in the foreground: the watchers only act then. */
    @Before
    public void foregroundApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reset(ForegroundTracker.class, "instance");
        reset(AworkManager.class, "instance");
        ForegroundTracker.getOrInit(app);
        Robolectric.buildActivity(Activity.class).setup();
    }

    /** The media component is installed after start: the watcher notices and launches it to keep it alive. */
    @Test
    public void safeComponentWatcherLaunchesComponentInstalledLater() {
        // as ActivityLockManager.getHelper makes it for the app's context
        SafeComponentWatcher watcher = new SafeComponentWatcher(app);
        // as EasyappUtil registers it when photo or media protection is on
        watcher.register(new ComponentItem("com.garsadex.emm.media", MediaProviderUris.VERSION_URI,
                "com.garsadex.emm.media.action.ACTION_KEEP_ALIVE",
                "com.garsadex.emm.media.action.ACTION_MEDIA_PROVIDER_STARTED"));
        watcher.start();
        idleFor(1);
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.garsadex.emm.media", "com.garsadex.emm.media.action.ACTION_KEEP_ALIVE", false);
        idleFor(4);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.garsadex.emm.media.action.ACTION_KEEP_ALIVE", launch.getAction());
        assertEquals("com.garsadex.emm.media", launch.getPackage());
    }

    /** aWork is removed and installed again: its watcher notices and pulls it up once more. */
    @Test
    public void aWorkWatcherPullsAworkUpWhenReinstalled() {
        String pkg = "com.garsadex.vpn.client.awork.std";
        install(pkg, "com.garsadex.action.ACTION_PULL_AWORK", true);
        AworkManager manager = AworkManager.getInstance(app);
        manager.init();
        manager.notifyLoginState();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        idleFor(4);
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        idleFor(4);
        Intent pull = shadowOf(app).getNextStartedActivity();
        assertEquals("com.garsadex.action.ACTION_PULL_AWORK", pull.getAction());
        assertEquals(pkg, pull.getPackage());
    }

    /** The package appears on the device and the system says so. */
    private void install(String pkg, String action, boolean bindable) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".KeepAliveActivity";
        info.activityInfo.metaData = new Bundle();
        info.activityInfo.metaData.putBoolean("support_bind", bindable);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void reset(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
