/*
 * Holds the watermark settings: bit flags, text, colors, sizes, angle and tile spacing. fromBundle
 * reads them by fixed keys, equals compares every field, and toString prints colors in hex.
 */
package com.garsadex.sec.watermark;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

public class WatermarkConfig {
    /**
     * Flag bits combine with OR; for example, 0x7 enables the watermark and adds both name and
     * date.
     */
    public static final int WATERMARK_FOREGROUND = 0x1; // 应用于前景
    public static final int WATERMARK_NAME = 0x2; // 是否需要显示用户名
    public static final int WATERMARK_DATE = 0x4; // 是否需要显示日期

    public int flags; // 标志
    public String text; // 水印内容
    public int textColor; // 水印字体颜色
    public int textSize; // 水印字体大小
    public int borderColor; // 水印字体边框颜色
    public int borderSize; // 水印字体边框大小；为0表示无边框
    public int gradient; // 水印旋转角度
    public int horizontalSpacing; // 水印水平间距
    public int lineSpacing; // 水印垂直间距

    /**
     * Only the FOREGROUND bit enables the watermark; NAME or DATE on their own leave it disabled.
     */
    public boolean isEnabled() {
        return (flags & WATERMARK_FOREGROUND) != 0;
    }

    public static WatermarkConfig fromBundle(Bundle bundle) {
        if (bundle == null)
            return null;

        WatermarkConfig c = new WatermarkConfig();
        // Missing keys fall back to defaults: flags 0, so disabled; empty text; gray text; and 0
        // for the other numbers. A missing borderSize therefore means no border.
        c.flags = bundle.getInt("flags", 0);
        c.text = bundle.getString("text", "");
        c.textColor = bundle.getInt("textColor", Color.GRAY);
        c.textSize = bundle.getInt("textSize");
        c.borderColor = bundle.getInt("borderColor", 0);
        c.borderSize = bundle.getInt("borderSize");
        c.gradient = bundle.getInt("gradient");
        c.horizontalSpacing = bundle.getInt("horizontalSpacing");
        c.lineSpacing = bundle.getInt("lineSpacing");
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof WatermarkConfig))
            return false;

        WatermarkConfig c = (WatermarkConfig) obj;
        return flags == c.flags
                && TextUtils.equals(text, c.text)
                && textColor == c.textColor
                && textSize == c.textSize
                && borderColor == c.borderColor
                && borderSize == c.borderSize
                && gradient == c.gradient
                && horizontalSpacing == c.horizontalSpacing
                && lineSpacing == c.lineSpacing;
    }

    @Override
    public String toString() {
        return "{"
                + "flags=" + flags
                + ", text=" + text
                + ", textColor=" + Integer.toHexString(textColor)
                + ", textSize=" + textSize
                + ", borderColor=" + Integer.toHexString(borderColor)
                + ", borderSize=" + borderSize
                + ", gradient=" + gradient
                + ", horizontalSpacing=" + horizontalSpacing
                + ", lineSpacing=" + lineSpacing
                + "}";
    }
}
