package com.belvirex.hdcity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/** The host's part: starts the app's launcher activity as its manifest names it, and runs its main looper. */
public class AppHost {
    public static ActivityController<? extends Activity> launch() throws Exception {
        prepare();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The user activity that the SDK's gate hands on to once it has passed (its settings' targetActivity). */
    public static ActivityController<? extends Activity> launchUserActivity() throws Exception {
        return launchUserActivity(null);
    }

    /** The same, started by the given intent (a notification's, say). */
    public static ActivityController<? extends Activity> launchUserActivity(Intent intent) throws Exception {
        prepare();
        return Robolectric.buildActivity(com.belvirex.hdcity.activity.MainActivity.class, intent).setup();
    }

    private static void prepare() throws Exception {
        // a new process: the app's static start-up state is fresh, as each test's application is
        java.lang.reflect.Field context = com.belvirex.hdcity.util.AppUtils.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        // and so is the file provider's cache of its roots, which lie in each test's own directories
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // as a device does, the host gives the app a mounted external storage
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getApplication().getCacheDir() + "/sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the main looper until the condition holds or the seconds pass; returns the condition. */
    public static boolean await(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public static String lastJs(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastEvaluatedJavascript();
    }

    /** The object the page reaches as window.client. */
    public static Object jsClient(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getJavascriptInterface("client");
    }

    public static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }
}
