/*
 * Drawable that paints the tiled watermark onto a view's canvas. It asks the WatermarkManager for
 * its current generator on every draw, so later changes show at the next redraw. Alpha and color
 * filters are ignored, and the result is always reported as translucent.
 */
package com.garsadex.sec.watermark;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

class WatermarkDrawable extends Drawable {
    private final WatermarkManager generator;
    private final View view;

    public WatermarkDrawable(WatermarkManager generator, View view) {
        this.generator = generator;
        this.view = view;
    }

    @Override
    public void draw(Canvas canvas) {
        WatermarkGenerator wm = generator.getWatermark();
        WatermarkUtils.drawWatermark(view, canvas, wm);
    }

    @Override
    public void setAlpha(int alpha) {
        // 忽略
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // 忽略
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
