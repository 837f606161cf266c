package com.garsadex.activity.view;

import android.graphics.drawable.ColorDrawable;

/** 单色背景 */
class ColorBackgroundDrawable extends ColorDrawable {
    ColorBackgroundDrawable(int color) {
        super(color);
    }
}
