/*
 * Full-size, non-interactive view that draws the watermark over its siblings in a root
 * FrameLayout, painting with the manager's current generator.
 */
package com.garsadex.sec.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

class WatermarkView extends View {
    private final WatermarkManager manager;

    public WatermarkView(final Context context, final WatermarkManager manager) {
        super(context);

        // MATCH_PARENT both ways, so the root FrameLayout normally measures it with EXACTLY specs
        // and it covers the whole window.
        final FrameLayout.LayoutParams layout
                = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        this.setLayoutParams(layout);
        this.manager = manager;

        // An elevation of 100 on API 21 and up puts it above siblings with lower elevation, since
        // siblings are drawn in Z order there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 水印view总是置顶
            this.setElevation((float) 100.0);
        }
        // Haptics and sound effects are off, so it gives no feedback of its own.
        this.setHapticFeedbackEnabled(false);
        this.setSoundEffectsEnabled(false);
    }

    /**
     * 仅在EXACTLY模式下使用父view给出的尺寸，否则尺寸为0
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int measureWidth, measureHeight;
        // Example: EXACTLY 1080 by 1920 measures to 1080 by 1920; an AT_MOST or UNSPECIFIED spec
        // gives 0 in that direction.
        measureWidth = (widthMode != MeasureSpec.EXACTLY ? 0 : widthSize);
        measureHeight = (heightMode != MeasureSpec.EXACTLY ? 0 : heightSize);
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The generator is fetched on every draw, so a replaced or null generator takes effect at
        // the next invalidate.
        WatermarkUtils.drawWatermark(this, canvas, manager.getWatermark());
    }
}
