/*
 * Renders watermark text into a bitmap and tiles that bitmap across a canvas at an angle.
 * renderText lays out lines separated by newlines into one ARGB bitmap. drawWatermark rotates the
 * canvas about its center and uses computeTileOffset to align the tile grid. It then fills a
 * square large enough to cover the canvas at any angle.
 */
package com.garsadex.sec.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class WatermarkUtils {

    // 在画布中绘制水印
    public static void drawWatermark(View view, Canvas canvas, WatermarkGenerator wm) {
        // If there is no generator or no bitmap, as with empty text, nothing is drawn.
        Bitmap bm = (wm != null) ? wm.getBitmap() : null;
        if (bm == null)
            return;

        // 原始画布的长、宽
        int w1 = canvas.getWidth(), h1 = canvas.getHeight();
        // 原始画布任意旋转之后，完全覆盖它的正方形的边长
        int cl = (int) Math.ceil(Math.sqrt(w1 * w1 + h1 * h1)); // 正方形边长
        canvas.save();
        canvas.rotate(wm.rotation, w1 / 2, h1 / 2);

        int w2 = bm.getWidth(), h2 = bm.getHeight();

        int[] offset = new int[] {0, 0};
        // Receives the negated angle and the bitmap height, and fills offset with the x and y that
        // the tile grid aligns to.
        computeTileOffset(w1, h1, -wm.rotation, bm.getHeight(), offset);

        // Rows span a square of side cl centered on the canvas: a 300x400 canvas gives cl 500, top
        // -50 and bottom 450, with columns from -100 to 400.
        int top = (h1 - cl) / 2, bottom = h1 + (cl - h1) / 2;
        // Moves top back so that a row lands exactly on offset[1]. With h2 60 and offset[1] 200,
        // (200 + 50) % 60 is 10 and top becomes -100, so rows fall at -100, -40 and onward through
        // 200.
        top = top - (h2 - (offset[1] - top) % h2);
        for (int y = top; y < bottom; y += h2) {
            int left = (w1 - cl) / 2, right = w1 + (cl - w1) / 2;
            left = left - (w2 - (offset[0] - left) % w2);
            for (int x = left; x < right; x += w2) {
                canvas.drawBitmap(
                        bm,
                        x,
                        y,
                        null
                );
            }
        }
        canvas.restore();
    }

    private static void computeTileOffset(int w1, int h1, int rotation, int bm, int[] offset) {
        // Normalizes the angle to the range 0 to 359, so -30 becomes 330.
        rotation %= 360;
        if (rotation < 0)
            rotation += 360;
        switch (rotation) {
            case 180:
            case 0:
                offset[0] = 0;
                offset[1] = h1 / 2;
                break;
            case 90:
            case 270:
                offset[0] = (w1 - h1) / 2;
                offset[1] = h1 / 2;
                break;
            default:
                float r = (float) Math.toRadians(rotation);
                float tan = (float) Math.tan(r);
                float k = Math.abs(tan);
                float dy = (float) h1 / w1;
                float x, y;
                // Finds where a ray from the center at this angle leaves the canvas. If its slope
                // is flatter than h1/w1, it meets a side edge at half the width; otherwise it
                // meets the top or bottom edge at half the height. The quadrant sets the signs.
                if (k < dy) {
                    x = (float) (w1 / 2) * ((rotation > 90 && rotation < 270) ? 1 : -1);
                    y = tan * x;
                } else {
                    y = (float) (h1 / 2) * ((rotation < 180) ? -1 : 1);
                    x = y / tan;
                }
                // That edge point is rotated by the angle and shifted by a term built from the
                // bitmap height and the angle within its quadrant. Adding half the canvas size
                // then moves it from center-relative to canvas coordinates.
                float r90 = (float) Math.toRadians(rotation % 90);

                // W 方向，左下角坐标
                double wx = (float) ((double) x * Math.cos(r) + (double) y * Math.sin(r));
                double wy = Math.cos(r90) * bm * Math.sin(r90);
                offset[0] = (int) ((float) (wx + wy) + (float) (w1 / 2));

                // H 方向，左下角坐标
                double hx = (float) ((double) -x * Math.sin(r) + (double) y * Math.cos(r));
                double hy = (double) bm * Math.cos(r90) * Math.cos(r90);
                offset[1] = (int) ((float) (h1 / 2) - ((float) (hx + hy)));
                break;
        }
    }

    // 将文字渲染为水印位图
    public static Bitmap renderText(String text, Paint textPaint, Paint borderPaint, int marginH, int marginV) {
        if (TextUtils.isEmpty(text) || textPaint == null)
            return null;
        // Fixed 20-pixel gap between lines; in the bitmap height, the gap after the last line is
        // replaced by marginV.
        final int lineSpacing = 20; // 行距

        int width = 0, height = 0;
        int start = -1, end;
        int len = text.length();
        int em = 0; // 字母 H 的高度，空行时使用

        Rect r = new Rect(); // 测量文字范围
        textPaint.getTextBounds("H", 0, 1, r);
        // The height of H stands in for lines that measure zero, so empty lines still take space.
        em = r.height();

        int border = (borderPaint != null) ? (int) borderPaint.getStrokeWidth() : 0;

        List<TextLine> lines = new ArrayList<TextLine>();
        TextLine line;
        int wp, hp;
        // start begins at -1 and steps past each newline, so text a, newline, b yields lines [0,1)
        // and [2,3). A trailing newline adds one empty line.
        while (start < len) {
            start++;
            end = text.indexOf('\n', start);
            if (end < 0)
                end = len;
            r.bottom = r.right = r.top = r.left = 0;
            textPaint.getTextBounds(text, start, end, r);
            wp = r.width() + border;
            if (wp > width)
                width = wp;
            hp = ((r.height() > 0) ? r.height() : em) + border;
            height += hp + lineSpacing;

            line = new TextLine(end, hp);
            lines.add(line);
            start = end;
        }

        // Two lines of height 30 give a height of 100, so the bitmap is the widest line plus
        // marginH wide and 80 plus marginV tall.
        Bitmap dst = Bitmap.createBitmap(width + marginH, height + (marginV - lineSpacing), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);

        float y;
        int num = lines.size();
        int offset = 0;
        start = 0;
        for (int i = 0; i < num; i++) {
            line = lines.get(i);
            // The baseline sits at the bottom of the line's slot, and text starts at x 0. The
            // stroke is drawn after the fill, so the outline stays on top.
            y = offset + line.height;
            canvas.drawText(text, start, line.endIndex, 0, y, textPaint);
            if (borderPaint != null)
                canvas.drawText(text, start, line.endIndex, 0, y, borderPaint);

            start = line.endIndex + 1;
            offset += line.height + lineSpacing;
        }
        return dst;
    }
}
