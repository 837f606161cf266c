/*
 * Keeps one process-wide tracker, registered for activity lifecycle callbacks, and turns those
 * callbacks into a single foreground flag plus listener notifications. Resume and start mark the
 * app as foreground and cancel any pending pause check. Pause posts a delayed PauseCheckTask, and
 * stop cancels that task and runs the check at once. The background change fires only when the
 * checked activity is still the top activity and is not being recreated for a configuration
 * change. Listeners are copied under the instance lock and called outside it, so a listener may
 * add or remove listeners while being notified.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.garsadex.activityhook.UnfilteredLifecycleCallbacks;
import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// Tracks whether the application is in the foreground from activity lifecycle callbacks.
// A pause is only treated as going to background after a short delay, so that switching
// between activities does not report a false backgrounding.
public class ForegroundTracker implements UnfilteredLifecycleCallbacks {
    /**
     * Set on every resume and cleared only by onBackgroundCheck; read and written without
     * synchronization.
     */
    private boolean inForeground;
    /**
     * Last activity started or resumed; the background check compares against it, so a newer
     * activity makes an older one's check do nothing.
     */
    private Activity topActivity;

    /**
     * Holds the most recently posted pause check; each new pause replaces the reference, and
     * resume, start and stop remove only the task it currently points to.
     */
    private Runnable pendingPauseCheck;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the tracker, so init
     * must run on a thread with a Looper, and delayed checks run on that thread.
     */
    private Handler handler = new Handler();

    private static ForegroundTracker instance;

    /**
     * Guarded by this; holds ForegroundListener objects, and add does not reject duplicates.
     */
    private ArrayList listeners = new ArrayList(4);

    private Activity lastPausedActivity;
    /**
     * Number of upcoming pauses to ignore, counted down by every pause.
     */
    private int suppressCount = 0;

    /**
     * Creates and registers the tracker only on the first call; later calls return the same
     * instance and ignore the argument. Not synchronized.
     */
    public static ForegroundTracker init(Application application) {
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static ForegroundTracker getOrInit(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    /**
     * For callers without an Application; throws until init or getOrInit has created the instance.
     */
    public static ForegroundTracker get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - " +
                    "first invocation must use parameterised init/get");
        }
        return instance;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public boolean isInBackground() {
        return !inForeground;
    }

    public void addListener(ForegroundListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    public void removeListener(ForegroundListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * Replaces the counter rather than adding to it, e.g. setSuppressCount(2) makes the next two
     * pauses post no check.
     */
    public void setSuppressCount(int count) {
        this.suppressCount = count;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = activity;
        // Cancelling the pending check keeps a switch between activities within the delay from
        // being reported as background.
        if (pendingPauseCheck != null) {
            handler.removeCallbacks(pendingPauseCheck);
        }
        // Listeners hear only a real change; a resume after configuration-change recreation does
        // not notify anyone.
        if (!inForeground && activity != null && !activity.isChangingConfigurations()) {
            inForeground = true;
            Log.warn("Foreground", "became foreground");
            dispatchForeground();
        }
        // Sets the flag even when the branch above was skipped, e.g. on a configuration-change
        // resume.
        inForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lastPausedActivity = null;
        // Post-decrement: the pause is skipped while the value before decrementing is positive, so
        // a count of 1 skips one pause and leaves 0.
        if (suppressCount-- > 0) {
            return;
        }
        // A pause for configuration-change recreation posts nothing.
        if (!activity.isChangingConfigurations()) {
            // The weak reference keeps the delayed task from holding the paused activity alive; a
            // collected activity yields null, and the check then does nothing.
            WeakReference activityRef = new WeakReference(activity);
            pendingPauseCheck = new PauseCheckTask(this, activityRef);
            handler.postDelayed(pendingPauseCheck, 2000);  // give an activity switch time to settle
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Same transition as resume, but here the flag stays unchanged when the dispatch is
        // skipped.
        topActivity = activity;
        if (pendingPauseCheck != null) {
            handler.removeCallbacks(pendingPauseCheck);
        }
        if (!inForeground && activity != null && !activity.isChangingConfigurations()) {
            inForeground = true;
            Log.warn("Foreground", "became foreground");
            dispatchForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stop cancels the delayed check and runs it at once, because the activity is no longer
        // visible.
        if (pendingPauseCheck != null) {
            handler.removeCallbacks(pendingPauseCheck);
        }
        onBackgroundCheck(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Identity check, so the destruction of an older activity does not clear the current top.
        if (topActivity == activity) {
            topActivity = null;
        }
    }

    /**
     * Package-private for PauseCheckTask. Goes to background only when the app is foreground, the
     * activity is non-null, still the top activity and not changing configuration.
     */
    void onBackgroundCheck(Activity activity) {
        if (inForeground && activity == topActivity && activity != null && !activity.isChangingConfigurations()) {
            inForeground = false;
            Log.warn("Foreground", "went background");
            dispatchBackground();
        }
    }

    private void dispatchForeground() {
        // Copy under the lock, then call outside it, so listener code never runs while this lock
        // is held.
        ForegroundListener[] array = null;
        synchronized (this) {
            if (listeners.isEmpty()) {
                Log.debug("Foreground", "listeners is Empty");
                return;
            }
            array = new ForegroundListener[listeners.size()];
            listeners.toArray(array);
        }
        for (ForegroundListener listener : array) {
            listener.onForeground();
            Log.debug("Foreground", "dispatchBecameForeground -- " + listener.toString());
        }
    }

    private void dispatchBackground() {
        ForegroundListener[] array = null;
        synchronized (this) {
            if (listeners.isEmpty()) {
                return;
            }
            array = new ForegroundListener[listeners.size()];
            listeners.toArray(array);
        }
        for (ForegroundListener listener : array) {
            listener.onBackground();
        }
    }

    /**
     * Creation and state saving do not affect the foreground state.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
}
