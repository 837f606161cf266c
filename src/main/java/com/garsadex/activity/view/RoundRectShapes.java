/*
 * Builds a rounded rectangle shape with its own radius for each corner, taken clockwise from the
 * top left, with no inner cutout.
 */
package com.garsadex.activity.view;

import android.graphics.drawable.shapes.RoundRectShape;

public class RoundRectShapes {
    static RoundRectShape createRoundRect(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        float[] outerRadii = new float[8];
        // Each corner fills an x,y pair of radii. Zero or negative values leave the pair at 0,
        // which gives a square corner, so (8,0,0,8) rounds only the left side.
        if (topLeft > 0) {
            outerRadii[0] = topLeft;
            outerRadii[1] = topLeft;
        }
        if (topRight > 0) {
            outerRadii[2] = topRight;
            outerRadii[3] = topRight;
        }
        if (bottomRight > 0) {
            outerRadii[4] = bottomRight;
            outerRadii[5] = bottomRight;
        }
        if (bottomLeft > 0) {
            outerRadii[6] = bottomLeft;
            outerRadii[7] = bottomLeft;
        }
        return new RoundRectShape(outerRadii, null, null);
    }
}
