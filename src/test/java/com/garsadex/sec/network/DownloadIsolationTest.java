package com.garsadex.sec.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The app installs the secure downloads hooks at start (HookedApplication): while the secure network is in
 * force (EasyappUtil sets it after login) the system's download broadcasts no longer reach the app's
 * receivers; the secure downloads app's broadcasts reach them, re-sent by the app as the system's.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadIsolationTest {

    @After
    public void tearDown() {
        NetworkIsolateManager.getInstance().setSecureNetworkEnabled(false);
    }

    @Test
    public void systemDownloadBroadcastsAreKeptFromTheAppWhileIsolated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, "com.belvirex.hdcity.DownloadReceiver");

        Intent system = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setComponent(receiver);
        deliver(system);
        assertEquals(receiver, system.getComponent());

        NetworkIsolateManager.getInstance().setSecureNetworkEnabled(true);
        system = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setComponent(receiver);
        deliver(system);
        assertEquals(DummyReceiver.class.getName(), system.getComponent().getClassName());

        // the secure downloads app's completion: the app re-sends it as the system's, and that one passes
        app.sendBroadcast(new Intent("com.garsadex.downloads.action.DOWNLOAD_COMPLETE"));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        Intent resent = new Intent(sent.get(sent.size() - 1)).setComponent(receiver);
        assertEquals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, resent.getAction());
        deliver(resent);
        assertEquals(receiver, resent.getComponent());
        assertFalse(resent.hasExtra("extra_from_self"));
    }

    /** A static receiver's broadcast as a device's ActivityThread gets it: message RECEIVER (113) on its mH. */
    private static void deliver(Intent intent) throws Exception {
        Class<?> thread = Class.forName("android.app.ActivityThread");
        Object current = thread.getMethod("currentActivityThread").invoke(null);
        Field mH = thread.getDeclaredField("mH");
        mH.setAccessible(true);
        Field callback = Handler.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        Object data = Class.forName("android.app.ActivityThread$ReceiverData")
                .getConstructor(Intent.class, int.class, String.class, android.os.Bundle.class, boolean.class,
                        boolean.class, boolean.class, android.os.IBinder.class, int.class, int.class, String.class)
                .newInstance(intent, 0, null, null, false, false, false, null, 0, 0, null);
        Message msg = Message.obtain(null, 113, data);
        ((Handler.Callback) callback.get(mH.get(current))).handleMessage(msg);
    }
}
