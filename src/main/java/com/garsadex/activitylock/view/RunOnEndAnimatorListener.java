/*
 * Animator listener that runs onEnd when the animation ends, which on Android also happens after a
 * cancel; onEnd must not be null.
 */
package com.garsadex.activitylock.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class RunOnEndAnimatorListener extends AnimatorListenerAdapter {
    final LockPatternView patternView;
    final Runnable onEnd;

    RunOnEndAnimatorListener(LockPatternView patternView, Runnable onEnd) {
        this.patternView = patternView;
        this.onEnd = onEnd;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onEnd.run();
    }
}
