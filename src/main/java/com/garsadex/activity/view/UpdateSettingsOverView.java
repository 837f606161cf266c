package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 整页提示: 居中的标题文字与一个按钮, 按钮点击交给ButtonClickListener
 */
public class UpdateSettingsOverView extends LinearLayout implements View.OnClickListener {
    private final TextView titleView;
    private final FlatButton button;
    private ButtonClickListener listener = null;

    public UpdateSettingsOverView(Context context) {
        super(context);
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER);
        this.setBackgroundColor(Color.WHITE);
        int margin = DisplayUtils.dpToPx(20);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        DisplayUtils.applyTextStyle(titleView, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        this.addView(titleView, params);

        button = new FlatButton(context, "");
        button.setOnClickListener(this);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(48));
        params.setMargins(margin, 0, margin, 0);
        this.addView(button, params);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setButtonTxt(String text) {
        button.setText(text);
    }

    public void setButtonClick(ButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick();
        }
    }
}
