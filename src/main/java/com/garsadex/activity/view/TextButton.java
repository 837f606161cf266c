package com.garsadex.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.Button;

import com.garsadex.ssl.vpn.common.ThemeColors;

/**
 * 标题栏上的文字按钮: 透明背景, 按下时变色
 */
public class TextButton extends Button {

    public TextButton(Context context, String title) {
        super(context);
        this.setText(title);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setTextColor(new ColorStateList(new int[][]{PRESSED_ENABLED_STATE_SET, EMPTY_STATE_SET},
                new int[]{ThemeColors.TEAL_ALT, ThemeColors.BLUE_DEFAULT}));
    }
}
