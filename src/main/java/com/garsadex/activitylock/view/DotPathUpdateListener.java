/*
 * Animator update listener that moves one dot along a straight line from (startX, startY) to
 * (endX, endY) and redraws the pattern view on each frame.
 */
package com.garsadex.activitylock.view;

import android.animation.ValueAnimator;

class DotPathUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final LockPatternView patternView;
    final DotState dot;
    final float startX;
    final float endX;
    final float startY;
    final float endY;

    DotPathUpdateListener(LockPatternView patternView, DotState dot, float startX,
            float endX, float startY, float endY) {
        this.patternView = patternView;
        this.dot = dot;
        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value must be a Float and blends start with end: for example, startX 10,
        // endX 30 and a value of 0.25 give 10 × 0.75 + 30 × 0.25 = 15.
        float mult = (float) animation.getAnimatedValue();
        dot.currentX = (startX * (1 - mult)) + (endX * mult);
        dot.currentY = (startY * (1 - mult)) + (endY * mult);
        patternView.invalidate();
    }
}
