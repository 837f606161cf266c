/*
 * Animator update listener that copies each animated value into the dot's radius and invalidates
 * the pattern view so it is redrawn; the animator must produce Float values for the cast to
 * succeed.
 */
package com.garsadex.activitylock.view;

import android.animation.ValueAnimator;

class DotRadiusUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final LockPatternView patternView;
    final DotState dot;

    DotRadiusUpdateListener(LockPatternView patternView, DotState dot) {
        this.patternView = patternView;
        this.dot = dot;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        dot.radius = (Float) animation.getAnimatedValue();
        patternView.invalidate();
    }
}
