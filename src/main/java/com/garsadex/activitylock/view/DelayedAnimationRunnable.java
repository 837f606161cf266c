/*
 * Runnable that, when run, calls animateValue for its dot from the view's maxCellSize to its
 * minCellSize, passing 192L, fadeInterpolator and a null final argument.
 */
package com.garsadex.activitylock.view;

class DelayedAnimationRunnable implements Runnable {
    final LockPatternView patternView;
    final DotState dot;

    DelayedAnimationRunnable(LockPatternView patternView, DotState dot) {
        this.patternView = patternView;
        this.dot = dot;
    }

    @Override
    public void run() {
        patternView.animateValue(patternView.maxCellSize, patternView.minCellSize,
                192L, patternView.fadeInterpolator, dot,
                null);
    }
}
