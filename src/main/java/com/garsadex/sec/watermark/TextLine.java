/*
 * One laid-out line of watermark text: its exclusive end index in the source string, and its pixel
 * height including the border width.
 */
package com.garsadex.sec.watermark;

final class TextLine {
    public final int endIndex; // 结束字符
    public final int height; // 高度

    TextLine(int end, int height) {
        this.endIndex = end;
        this.height = height;
    }
}
