/*
 * Counts activities that have started and not yet stopped, and notifies the owning AppFrontMonitor
 * through dispatchFrontState. It passes true when the count leaves zero and false when the count returns
 * to zero. Each start also pushes the activity onto the owner's shared activityStack. The other
 * lifecycle callbacks are left empty.
 */
package com.garsadex.ssl.vpn.common;

import android.app.Activity;
import android.os.Bundle;

import com.garsadex.activityhook.UnfilteredLifecycleCallbacks;
import com.garsadex.bugreport.easyapp.logger.Log;

class AppFrontLifecycleCallbacks implements UnfilteredLifecycleCallbacks {
    final AppFrontMonitor owner;
    /**
     * Started-minus-stopped count, clamped so it never drops below zero.
     */
    private int activityCount = 0;

    AppFrontLifecycleCallbacks(AppFrontMonitor appFrontMonitor) {
        this.owner = appFrontMonitor;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the step from 0 to 1 notifies the owner, so three starts in a row produce a single
        // true call.
        if (this.activityCount == 0) {
            this.owner.dispatchFrontState(true);
        }
        this.activityCount++;
        this.owner.activityStack.add(activity);
        Log.error("AppFrontMonitor", "onActivityStarted:" + activity.getClass().getName() + " size = " + this.owner.activityStack.size());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop that removeActivity rejects leaves both the count and the owner untouched.
        if (!this.owner.removeActivity(activity)) {
            Log.error("AppFrontMonitor", "false,onActivityStopped:" + activity.getClass().getName() + " size = " + this.owner.activityStack.size());
            return;
        }
        this.activityCount--;
        // An unmatched extra stop is clamped to zero instead of going negative, so the next start
        // still notifies.
        if (this.activityCount <= 0) {
            this.activityCount = 0;
            this.owner.dispatchFrontState(false);
        }
        Log.error("AppFrontMonitor", "onActivityStopped:" + activity.getClass().getName() + " size = " + this.owner.activityStack.size());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // 空实现
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // 空实现
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // 空实现
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // 空实现
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // 空实现
    }
}
