/*
 * Turns a WatermarkConfig into a text bitmap ready to draw. The constructor prepares a fill paint
 * and, when borderSize is positive, a stroke paint, then renders once. refresh rebuilds the text
 * from the optional user name, the optional current time and the configured text. It renders again
 * only when that text has changed.
 */
package com.garsadex.sec.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;

import com.garsadex.awork.WorkConfig;
import com.garsadex.sso.AuthInfo;

import java.util.Date;

class WatermarkGenerator {
    /**
     * Shared by all instances: the last non-empty user name, reused when no AuthInfo is available.
     */
    private static String lastUserName;

    private final WatermarkConfig markConfig; // 水印配置数据
    private final WorkConfig workConfig; // 工作配置
    public final int rotation; // 水印旋转角度
    private final Paint textPaint;
    private final Paint borderPaint;
    private Bitmap bitmap;
    private String lastText;

    public WatermarkGenerator(Context context, WorkConfig workConfig, WatermarkConfig markConfig) {
        if (workConfig == null || markConfig == null)
            throw new IllegalArgumentException("workConfig and markConfig cannot be null");

        this.workConfig = workConfig;
        this.markConfig = markConfig;

        Typeface tf = Typeface.create("Roboto", Typeface.NORMAL);

        // 前景色画笔
        textPaint = new Paint();
        textPaint.setColor(markConfig.textColor);
        // textSize is given in points and is converted to whole pixels for the current display.
        // The border paint uses the same size so its outline lines up with the fill.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, markConfig.textSize, context
                .getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        if (tf != null)
            textPaint.setTypeface(tf);

        // 边框颜色画笔
        if (markConfig.borderSize > 0) {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(markConfig.borderColor);
            borderPaint.setStrokeWidth(markConfig.borderSize);
            borderPaint.setTextSize(textSize);
            borderPaint.setAntiAlias(true);
            if (tf != null)
                borderPaint.setTypeface(tf);
        } else {
            borderPaint = null;
        }

        rotation = markConfig.gradient;

        refresh();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public WatermarkConfig getMarkConfig() {
        return markConfig;
    }

    public void refresh() {
        StringBuilder sb = new StringBuilder();

        if ((markConfig.flags & WatermarkConfig.WATERMARK_NAME) != 0) {
            AuthInfo authInfo = workConfig.getAuthInfo();
            // With only the name flag set, user user1 and text Confidential give user1
            // Confidential. An empty name adds nothing to the text.
            String userName = (authInfo == null) ? lastUserName : authInfo.getUser();
            if (!TextUtils.isEmpty(userName)) {
                lastUserName = userName;
                sb.append(userName).append(" ");
            }
        }

        if ((markConfig.flags & WatermarkConfig.WATERMARK_DATE) != 0) {
            sb.append(getDateText()).append(" ");
        }

        String text = sb.append(markConfig.text).toString();
        // Identical text keeps the current bitmap, so frequent refresh calls only rebuild the
        // string. With the date flag, the text changes once a minute.
        if (TextUtils.equals(lastText, text))
            return;
        lastText = text;

        // The old bitmap is recycled only after the new one is assigned, so getBitmap never
        // returns the recycled one. The new bitmap is null when the text is empty.
        Bitmap last = bitmap;
        bitmap = WatermarkUtils.renderText(text, textPaint, borderPaint, markConfig.horizontalSpacing,
                markConfig.lineSpacing);
        if (last != null)
            last.recycle();
    }

    private CharSequence getDateText() {
        return DateFormat.format("yy/MM/dd HH:mm", new Date());
    }
}
