/*
 * Mutable drawing state for one pattern dot, shared by the pattern view and the animator listeners
 * that write its radius, position and animator.
 */
package com.garsadex.activitylock.view;

import android.animation.ValueAnimator;

public class DotState {
    public ValueAnimator animator;
    public float radius;
    public float scale = 1f;
    public float offsetY = 0f;
    public float maxScale = 1;
    public float currentX = Float.MIN_VALUE;
    public float currentY = Float.MIN_VALUE;
}
