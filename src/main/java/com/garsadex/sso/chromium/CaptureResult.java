package com.garsadex.sso.chromium;

import android.graphics.Bitmap;

/**
 * 一个标签页的截取结果：截图、屏幕位置和所在View的标识
 */
public class CaptureResult {

    public final Bitmap bitmap;
    public final int[] location;
    // 所在View的id，没有id时为-1
    public final int viewId;
    // 所在View的codedId
    public final String key;

    public CaptureResult(Bitmap bitmap, int[] location, int viewId, String key) {
        this.bitmap = bitmap;
        this.location = location;
        this.viewId = viewId;
        this.key = key;
    }
}
