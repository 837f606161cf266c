/*
 * Delayed runnable from ForegroundTracker's pause handling that runs the background check for the
 * paused activity, or for null if the activity was collected.
 */
package com.garsadex.activitylock;

import android.app.Activity;

import java.lang.ref.WeakReference;

class PauseCheckTask implements Runnable {
    final ForegroundTracker owner;
    final WeakReference activityRef;

    PauseCheckTask(ForegroundTracker owner, WeakReference activityRef) {
        this.owner = owner;
        this.activityRef = activityRef;
    }

    @Override
    public void run() {
        owner.onBackgroundCheck((Activity)activityRef.get());
    }
}
