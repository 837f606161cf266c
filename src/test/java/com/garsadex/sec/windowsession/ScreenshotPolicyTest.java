package com.garsadex.sec.windowsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowManager;

import com.garsadex.activitylock.ForegroundTracker;
import com.garsadex.sec.policyupdate.EMMPolicyUpdateManager;
import com.garsadex.sec.watermark.WatermarkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The app hooks the window session at start (HookedApplication): while the policy's screenShot is enabled
 * every window it adds is secure (no screenshots); a policy turning it off clears the flag on the top
 * window and leaves later windows as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotPolicyTest {

    @Test
    public void windowsAreSecureOnlyWhileThePolicyAsksForIt() throws Exception {
        WatermarkTest.useDevicesWindowSession();
        newProcessTracker();
        push(41, 1);
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        assertNotEquals(0, sessionFlags(first) & WindowManager.LayoutParams.FLAG_SECURE);

        push(42, 0);
        assertEquals(0, sessionFlags(first) & WindowManager.LayoutParams.FLAG_SECURE);
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, sessionFlags(second) & WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** A screenShot policy that arrives while the window session is not hooked changes nothing. */
    @Test
    public void screenShotPolicyWithoutTheHookIsNoCrash() {
        WindowSessionHook hook = new WindowSessionHook();
        hook.enableSecure();
        hook.disableSecure();
    }

    private static void push(int policyId, int screenShot) {
        EMMPolicyUpdateManager.getInstance().dispatchPolicyUpdateEvent("{\"EMM\":{"
                + "\"hdr\":{\"grpolicyId\":" + policyId + ",\"emmPolicyHash\":" + policyId + ",\"globalConfHash\":1},"
                + "\"emmPolicy\":{\"appPolicy\":{\"rule\":{\"default\":{"
                + "\"screenShot\":{\"enable\":" + screenShot + "},"
                + "\"clipboardIsolation\":{\"enable\":1,\"mode\":12,\"allowCopySize\":0},"
                + "\"shareIsolation\":{\"enable\":0,\"mode\":0,\"whiteList\":{\"android\":[]}},"
                + "\"fileIsolation\":{\"settings\":{\"domainFile\":0}},"
                + "\"waterMark\":{\"enable\":0}}}}}}}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window's attributes as its ViewRootImpl hands them to the window session. */
    private static int sessionFlags(Activity activity) throws Exception {
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        Field attrs = root.getClass().getDeclaredField("mWindowAttributes");
        attrs.setAccessible(true);
        return ((WindowManager.LayoutParams) attrs.get(root)).flags;
    }

    /** The top-activity tracker as the app's onCreate sets it up in a new process (its static is per process). */
    private static void newProcessTracker() throws Exception {
        Field instance = ForegroundTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ForegroundTracker.init(RuntimeEnvironment.getApplication());
    }
}
