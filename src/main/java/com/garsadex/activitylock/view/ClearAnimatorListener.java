/*
 * Animator listener that sets the dot's animator field back to null when its animation ends.
 * Android also calls onAnimationEnd after a cancel, so a cancelled animation clears the field too.
 */
package com.garsadex.activitylock.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ClearAnimatorListener extends AnimatorListenerAdapter {
    final LockPatternView patternView;
    final DotState dot;

    ClearAnimatorListener(LockPatternView patternView, DotState dot) {
        this.patternView = patternView;
        this.dot = dot;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        dot.animator = null;
    }
}
