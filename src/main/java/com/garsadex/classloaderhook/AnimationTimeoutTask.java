/*
 * When run, logs a timeout and calls onEnterAnimationComplete on the held HookedActivity directly,
 * so that callback runs whether or not the system has delivered it.
 */
package com.garsadex.classloaderhook;

import android.annotation.TargetApi;
import android.os.Build;

import com.garsadex.bugreport.easyapp.logger.Log;

class AnimationTimeoutTask implements Runnable {
    final HookedActivity activity;

    AnimationTimeoutTask(HookedActivity hookedActivity) {
        activity = hookedActivity;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {
        Log.info("HookeActivity", "timeout");
        activity.onEnterAnimationComplete();
    }
}
