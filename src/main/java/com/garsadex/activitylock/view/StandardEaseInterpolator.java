/*
 * Maps an animation fraction in 0..1 to an eased value by straight-line interpolation between
 * fixed sample points. xValues and yValues pair up by index and both run from 0 to 1. They must
 * keep the same length, with x never falling, for the binary search in getInterpolation to work.
 */
package com.garsadex.activitylock.view;

import android.graphics.Path;
import android.view.animation.Interpolator;

// Piecewise-linear interpolation over a fixed table of curve points.

public class StandardEaseInterpolator implements Interpolator {
    private final float[] xValues;
    private final float[] yValues;

    public StandardEaseInterpolator() {
        xValues = new float[] { 0.0f, 0.035791017f, 0.068359375f, 0.09799805f, 0.125f, 0.1496582f,
                0.17226563f, 0.2125f, 0.24804688f, 0.28125f, 0.35000002f, 0.39023438f, 0.4375f,
                0.49414062f, 0.52670896f, 0.5625f, 0.60180664f, 0.6449219f, 0.6921387f, 0.74375f,
                0.8000488f, 0.8613281f, 0.9278809f, 1.0f };

        yValues = new float[] { 0.0f, 0.0028686523f, 0.011230469f, 0.024719238f, 0.04296875f,
                0.06561279f, 0.092285156f, 0.15625f, 0.2319336f, 0.31640625f, 0.5f, 0.5932617f,
                0.68359375f, 0.7680664f, 0.80718994f, 0.84375f, 0.8773804f, 0.90771484f,
                0.9343872f, 0.95703125f, 0.97528076f, 0.98876953f, 0.99713135f, 1.0f };

        buildCubicPath(0.4f, 0.0f, 0.2f, 1.0f);
    }

    private void buildCubicPath(float oneX, float oneY, float twoX, float twoY) {
        Path cubicPath = new Path();
        cubicPath.moveTo(0.0f, 0.0f);
        cubicPath.cubicTo(oneX, oneY, twoX, twoY, 1.0f, 1.0f);
    }

    @Override
    public float getInterpolation(float input) {
        // Clamping here means the search below only sees inputs strictly between the first and
        // last x.
        if (input <= 0) {
            return 0;
        } else if (input >= 1) {
            return 1;
        }

        int maxIndex = xValues.length - 1;

        int minIndex = 0;
        // Binary search for the two neighbouring indices whose x values bracket input; an exact
        // hit on a sample moves minIndex.
        while (maxIndex - minIndex > 1) {
            int guessIndex = (minIndex + maxIndex) / 2;
            if (input < xValues[guessIndex])
                maxIndex = guessIndex;
            else
                minIndex = guessIndex;
        }

        float xRange = xValues[maxIndex] - xValues[minIndex];
        if (xRange == 0.0f) {
            return yValues[minIndex];
        }

        // For input 0.3 the search ends at indices 9 and 10 (x 0.28125 and 0.35), so xPos is about
        // 0.273 and the result is 0.3164 + 0.273 × 0.1836 ≈ 0.366.
        float xPos = (input - xValues[minIndex]) / xRange;
        float startY = yValues[minIndex];
        return startY + xPos * (yValues[maxIndex] - startY);

    }
}
