/*
 * A shape drawable filled with one color; the short constructor uses the same radius for all four
 * corners.
 */
package com.garsadex.activity.view;

import android.graphics.drawable.ShapeDrawable;

public class RoundRectDrawable extends ShapeDrawable {
    public RoundRectDrawable(int i, int i2) {
        this(i, i2, i2, i2, i2);
    }

    public RoundRectDrawable(int i, int i2, int i3, int i4, int i5) {
        getPaint().setColor(i);
        setShape(RoundRectShapes.createRoundRect(i2, i3, i4, i5));
    }
}
