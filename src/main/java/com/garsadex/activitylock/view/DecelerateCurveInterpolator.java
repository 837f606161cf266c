/*
 * Does the same table lookup as StandardEaseInterpolator with different sample points: it clamps
 * input to 0..1, binary-searches the pair of x values around it and interpolates linearly between
 * the matching y values. The two arrays must keep equal length, with x never falling.
 */
package com.garsadex.activitylock.view;

import android.graphics.Path;
import android.view.animation.Interpolator;

// Piecewise-linear interpolation over a fixed table of curve points.

public class DecelerateCurveInterpolator implements Interpolator {

    private final float[] xValues;
    private final float[] yValues;

    public DecelerateCurveInterpolator() {
        xValues = new float[] { 0.0f, 0.00059814454f, 0.0024414062f, 0.0056030275f, 0.010156251f,
                0.016174316f, 0.02373047f, 0.043750003f, 0.07080078f, 0.10546875f, 0.14833984f,
                0.2f, 0.26103514f, 0.33203125f, 0.41357422f, 0.50625f, 0.5569458f, 0.6106445f,
                0.66741943f, 0.72734374f, 0.79049075f, 0.8569336f, 0.9267456f, 1.0f };

        yValues = new float[] { 0.0f, 0.0028686523f, 0.011230469f, 0.024719238f, 0.04296875f,
                0.06561279f, 0.092285156f, 0.15625f, 0.2319336f, 0.31640625f, 0.40673828f, 0.5f,
                0.5932617f, 0.68359375f, 0.7680664f, 0.84375f, 0.8773804f, 0.90771484f, 0.9343872f,
                0.95703125f, 0.97528076f, 0.98876953f, 0.99713135f, 1.0f };

        buildCubicPath(0.0f, 0.0f, 0.2f, 1.0f);
    }

    private void buildCubicPath(float oneX, float oneY, float twoX, float twoY) {
        Path cubicPath = new Path();
        cubicPath.moveTo(0.0f, 0.0f);
        cubicPath.cubicTo(oneX, oneY, twoX, twoY, 1.0f, 1.0f);
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0) {
            return 0;
        } else if (input >= 1) {
            return 1;
        }

        // Searches the index range 0 to 23, halving it each step until minIndex and maxIndex are
        // adjacent, with input at or after xValues[minIndex] and before xValues[maxIndex].
        int maxIndex = xValues.length - 1;
        int minIndex = 0;

        while (maxIndex - minIndex > 1) {
            int guessIndex = (minIndex + maxIndex) / 2;
            if (input < xValues[guessIndex])
                maxIndex = guessIndex;
            else
                minIndex = guessIndex;
        }

        float xRange = xValues[maxIndex] - xValues[minIndex];
        // Avoids dividing by zero if two neighbouring x values are equal.
        if (xRange == 0.0f) {
            return yValues[minIndex];
        }

        // For input 0.5 the search ends at indices 14 and 15 (x 0.4136 and 0.50625), so xPos is
        // about 0.933, giving 0.7681 + 0.933 × 0.0757 ≈ 0.839.
        float xPos = (input - xValues[minIndex]) / xRange;
        float startY = yValues[minIndex];
        return startY + xPos * (yValues[maxIndex] - startY);

    }
}
