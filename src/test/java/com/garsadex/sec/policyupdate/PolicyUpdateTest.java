package com.garsadex.sec.policyupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.IClipboard;
import android.os.IBinder;
import android.os.Looper;

import com.garsadex.sec.emmconf.SafeConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * A policy pushed from the EMM server (the JSON the native listener hands to dispatchPolicyUpdateEvent) is
 * stored as the app's emmconf, becomes the active app policy and reaches the hooks that listen for it: here
 * the clipboard hook, which lets copies go to the system clipboard instead of to the other secure apps.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyUpdateTest {

    private static final String POLICY = "{\"EMM\":{"
            + "\"hdr\":{\"grpolicyId\":7,\"emmPolicyHash\":11,\"globalConfHash\":13},"
            + "\"emmPolicy\":{\"appPolicy\":{\"rule\":{\"default\":{"
            + "\"screenShot\":{\"enable\":0},"
            + "\"clipboardIsolation\":{\"enable\":1,\"mode\":1,\"allowCopySize\":0},"
            + "\"shareIsolation\":{\"enable\":0,\"mode\":0,\"whiteList\":{\"android\":[\"com.example.mail\"]}},"
            + "\"fileIsolation\":{\"settings\":{\"domainFile\":0}},"
            + "\"waterMark\":{\"enable\":1}}}}}}}";

    @Test
    public void pushedPolicyBecomesActiveAndReachesTheClipboardHook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        IClipboard clipboard = IClipboard.Stub.asInterface(cachedService("clipboard"));

        // under the shipped policy a copy is shared with the other secure apps
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "before"), pkg, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        int told = shadowOf(app).getBroadcastIntents().size();
        assertTrue(told > 0);

        EMMPolicyUpdateManager.getInstance().dispatchPolicyUpdateEvent(POLICY);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(EMMPolicyUpdateManager.getInstance().getAppPolicyInfo().waterMarkEnabled);
        assertEquals(1, EMMPolicyUpdateManager.getInstance().getAppPolicyInfo().clipboardMode);
        assertEquals(7, SafeConfigManager.getInstance().getEmmConf().getHdr().grpolicyId);

        // mode 1: a copy may go to the system clipboard and is no longer handed to the secure apps
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "after"), pkg, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(told, shadowOf(app).getBroadcastIntents().size());
        assertEquals("after", clipboard.getPrimaryClip(pkg, null, 0, 0).getItemAt(0).getText().toString());
    }

    /** The service binder as a device's ServiceManager.getService returns it: from its cache first. */
    @SuppressWarnings("unchecked")
    private static IBinder cachedService(String name) throws Exception {
        Field cache = Class.forName("android.os.ServiceManager").getDeclaredField("sCache");
        cache.setAccessible(true);
        return ((Map<String, IBinder>) cache.get(null)).get(name);
    }
}
