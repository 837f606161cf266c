package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garsadex.ssl.vpn.common.ThemeColors;

/**
 * 横排的切换按钮(密码登录/证书登录), 选中项高亮, 切换时通知OnSwitchListener
 */
public class SwitchButton extends LinearLayout implements View.OnClickListener {
    private final Button[] buttons;
    private int selected = 0;
    private OnSwitchListener listener = null;

    public SwitchButton(Context context, String[] titles) {
        super(context);
        this.setOrientation(HORIZONTAL);
        buttons = new Button[titles.length];
        for (int i = 0; i < titles.length; i++) {
            buttons[i] = new Button(context);
            buttons[i].setText(titles[i]);
            buttons[i].setOnClickListener(this);
            this.addView(buttons[i], new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        updateButtons();
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    private void updateButtons() {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setBackgroundColor(i == selected ? ThemeColors.GREEN_PRIMARY : Color.WHITE);
            buttons[i].setTextColor(i == selected ? Color.WHITE : ThemeColors.GRAY_TEXT);
        }
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == view && i != selected) {
                int original = selected;
                selected = i;
                updateButtons();
                if (listener != null) {
                    listener.onAuthTypeChanged(original, i);
                }
            }
        }
    }
}
