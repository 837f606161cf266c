/*
 * Short-lived trampoline activity that hands the launch over to an authentication activity and
 * then finishes itself. onCreate consults the shared StartupManager: if an auth launch is already
 * pending it quits, and if the auth task is alive it brings that task forward. Otherwise it builds
 * launch info and either starts the auth activity at once or first waits for its own enter
 * animation. The auth intent copies the intent that StartupManager holds, is retargeted at the
 * component from SafeConfigManager, and forwards any result to this activity's caller. On API 26
 * it also resets a translucent window's requested orientation before the framework's onCreate
 * runs.
 */
package com.garsadex.classloaderhook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.activity.BaseActivity;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfigManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HookedActivity extends BaseActivity {

    private static final String TAG = "HookeActivity";

    /**
     * Upper bound in milliseconds on waiting for onEnterAnimationComplete before animationTimeout
     * is run.
     */
    private static final long WAIT_ANIMATION_TIMEOUT = 600;

    /**
     * Posts to the main looper, the same thread the lifecycle callbacks run on, so
     * animationWaiting is only touched from one thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only from the moment a wait is scheduled until the animation callback consumes it, so
     * that callback launches the auth activity at most once.
     */
    private boolean animationWaiting = false;
    /**
     * Created once per activity and removed through the same reference in
     * onEnterAnimationComplete, which is how the pending post gets cancelled.
     */
    private final Runnable animationTimeout = new AnimationTimeoutTask(this);
    private StartupManager hookManager;
    private SafeConfigManager injectManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come before super.onCreate, because on API 26 Activity.onCreate itself rejects a
        // fixed orientation on a translucent or floating activity.
        fixOrientationOnOreo();
        // Passing null means saved state from a recreated instance is not restored into this
        // trampoline.
        super.onCreate(null);
        Log.info(TAG, "HookedActivity onCreate Success");
        this.hookManager = StartupManager.getInstance();
        // The pending flag is set while another instance waits for its animation; this duplicate
        // finishes with no transition, so only the first instance launches auth.
        if (hookManager.isAuthPending()) {
            Log.error(TAG, "another HookedActivity is pending, return");
            this.finish();
            overridePendingTransition(0, 0);
            return;
        }
        this.injectManager = SafeConfigManager.getInstance();
        // injectManager must be set before this branch, because launchAuthActivity can run
        // synchronously from scheduleAuthLaunch.
        if (!hookManager.isAuthTaskAlive(this)) {
            scheduleAuthLaunch();
        } else {
            bringAuthToFront();
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Without this guard every enter animation would relaunch. The flag and the shared pending
        // marker are cleared, and the queued timeout is removed so it cannot run after the launch
        // has started.
        if (animationWaiting) {
            animationWaiting = false;
            hookManager.setAuthPending(false);
            handler.removeCallbacks(animationTimeout);
            launchAuthActivity();
        }
    }

    /**
     * Waiting applies only to an opaque window opened from the launcher on API 21 or later; every
     * other case launches immediately.
     */
    private void scheduleAuthLaunch() {
        final LaunchInfo info = hookManager.buildLaunchInfo(this);
        Log.info(TAG, "Startup Activity info = " + info);
        final boolean needWaitEnterAnimation = !info.isWindowTranslucent
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && info.fromLauncher;
        if (needWaitEnterAnimation) {
            animationWaiting = true;
            hookManager.setAuthPending(true);
            // The launch is marked pending first, so a second instance created in the meantime
            // bails out; the wait is then capped at 600 ms in case the animation callback never
            // fires.
            handler.postDelayed(animationTimeout, WAIT_ANIMATION_TIMEOUT);
            Log.info(TAG, "waiting for enter-animation complete");
        } else {
            launchAuthActivity();
        }
    }

    private void launchAuthActivity() {
        Log.info(TAG, "startAuthActivityNow");
        final LaunchInfo info = hookManager.getLaunchInfo();
        // Copying the stored intent keeps its extras and data, while the action and component are
        // overwritten.
        final Intent authIntent = new Intent(info.intent);
        authIntent.setAction("android.intent.action.MAIN");
        authIntent.setComponent(injectManager.getAuthComponent());
        // Passes the result request of whoever started this activity on to the auth activity,
        // since this one finishes straight away.
        authIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        hookManager.markStarting();
        startActivity(authIntent);
        // The fade applies to the startActivity transition; the second call after finish turns off
        // this activity's own exit animation.
        overridePendingTransition(0, android.R.anim.fade_out);
        finish();
        overridePendingTransition(0, 0);
    }

    private void bringAuthToFront() {
        Log.info(TAG, "Duplicate invoke Auth Activity, so try to bring auth activity to front...");
        hookManager.bringAuthTaskToFront(this);
        // Requested before finish, so the slide-in applies to the auth task coming forward and
        // this activity's exit has no outgoing animation.
        overridePendingTransition(android.R.anim.slide_in_left, 0);
        finish();
    }

    /**
     * On Android 8.0 (API 26), resets the requested screen orientation of a
     * translucent or floating activity to unspecified.
     */
    private void fixOrientationOnOreo() {
        if (isOreo26()) {
            Log.info(TAG, "fixOrientation when Oreo, result:" + fixScreenOrientation());
        }
    }

    /**
     * Returns true on API 26 when the activity's window is translucent or
     * floating (or that cannot be determined).
     */
    private boolean isOreo26() {

        // Every other API level returns false at once, so the reflection below runs only on 8.0.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return false;
        }

        int[] styleable = null;
        try {
            // Reads the hidden Window styleable from the internal R class and passes the resulting
            // attributes to ActivityInfo's hidden static isTranslucentOrFloating.
            Class<?> internalRClass = Class.forName("com.android.internal.R$styleable");
            Field field = internalRClass.getField("Window");
            styleable = (int[]) field.get(null);

            TypedArray attributes = obtainStyledAttributes(styleable);
            try {
                Method method = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
                method.setAccessible(true);
                Object obj = method.invoke(null, attributes);
                method.setAccessible(false);
                return (boolean) obj;
            } finally {
                attributes.recycle();
            }
        } catch (Exception e) {
            Log.warn(TAG, "call isTranslucentOrFloating failed!", "reflect isTranslucentOrFloating failed", e);
        }
        // Reached only when the reflection throws; returning true makes fixOrientationOnOreo reset
        // the orientation anyway.
        return true;
    }

    /**
     * Overwrites screenOrientation on the ActivityInfo held in Activity's private mActivityInfo;
     * if the field cannot be read it changes nothing and returns false.
     */
    private boolean fixScreenOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo info = (ActivityInfo) field.get(this);
            info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            Log.warn(TAG, "fixOrientation failed!", "reflect set screenOrientation failed", e);
        }
        return false;
    }

}
