/*
 * A two-field credential page with a header bar (back, title, next), a gray hint line, and a white
 * block holding an account row and a masked password row. Both active header buttons send clicks
 * to onClick, which forwards them to the AuthEventListener. Back calls onCancel, and next calls
 * onSubmit with the current text of both fields. Without a listener, the clicks do nothing. The
 * fields are not checked before submission.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.event.AuthEventListener;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.ThemeColors;

public class NextPassAuthView extends LinearLayout implements View.OnClickListener {
    private Button backButton = null;
    private Button headerButton = null;
    private Button nextButton = null;
    private EditText accountInput = null;
    private EditText passwordInput = null;
    /**
     * Null until setEventListener is called. onClick tests it before each forward.
     */
    private AuthEventListener eventListener = null;

    public NextPassAuthView(Context context) {
        super(context);

        // 28 dp in pixels, used as the square bounds of the back icon.
        int btnImageSize = DisplayUtils.dpToPx(28f);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundColor(Color.rgb(239, 239, 244));

        // ****** 头部栏,用于填充本页面的按钮或标题 ******
        LinearLayout topframe = new LinearLayout(context);
        addView(topframe);
        topframe.setOrientation(LinearLayout.HORIZONTAL);
        topframe.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        topframe.setBackgroundColor(ThemeColors.GRAY_WHITE);

        backButton = new TextButton(context, LocaleResources.resources.back);
        topframe.addView(backButton);
        DisplayUtils.applyTextStyle(backButton, false);
        // Zeroes only the left padding so the icon sits at the button's left edge.
        backButton.setPadding(0, backButton.getPaddingTop(), backButton.getPaddingRight(), backButton.getPaddingBottom());
        backButton.setOnClickListener(this);
        try {
            Bitmap bitmap = DisplayUtils.loadBitmap(context, "es_back48.png");
            BitmapDrawable dr = new BitmapDrawable(getResources(), bitmap);
            // Bounds must be set because setCompoundDrawables draws nothing without them.
            dr.setBounds(0, 0, btnImageSize, btnImageSize);
            backButton.setCompoundDrawables(dr, null, null, null);
        } catch (Exception e) {
            // A failed load is only logged. The back button keeps working with text only.
            Log.error("NextPassAuthView", "decode bitmap failed", e);
        }


        TextView label = new TextView(context);
        // This filler and the one after the title both have width 0 and weight 1, so they center
        // the title between the back and next buttons.
        label.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        label.setVisibility(View.INVISIBLE);
        topframe.addView(label);

        // 页面标题,不具备功能
        headerButton = new TextButton(context, LocaleResources.resources.nextPassTitle);
        DisplayUtils.applyTextStyle(headerButton, false);
        // A TextButton styled like the others but not clickable and given no listener, so it acts
        // only as a title.
        headerButton.setClickable(false);
        topframe.addView(headerButton);

        label = new TextView(context);
        label.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        label.setVisibility(View.INVISIBLE);
        topframe.addView(label);

        nextButton = new TextButton(context, LocaleResources.resources.next);
        topframe.addView(nextButton);
        DisplayUtils.applyTextStyle(nextButton, false);
        nextButton.setOnClickListener(this);
        // ******************************

        // ****** 说明条，不具备功能 ******
        TextView hintView = new TextView(context);
        addView(hintView);
        // 8 dp on top and sides but 2 dp below keeps the hint close to the white block it
        // describes.
        hintView.setPadding(DisplayUtils.dpToPx(8f), DisplayUtils.dpToPx(8f), DisplayUtils.dpToPx(8f),
                DisplayUtils.dpToPx(2f));
        hintView.setTextColor(Color.GRAY);
        hintView.setText(LocaleResources.resources.nextPassTitle);
        // ***************************

        LinearLayout frame = new LinearLayout(context);
        addView(frame);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        frame.setBackgroundColor(Color.WHITE);
        // ****** 列表项 ******
        LinearLayout dataLayout = new LinearLayout(context);
        frame.addView(dataLayout);
        dataLayout.setOrientation(LinearLayout.HORIZONTAL);
        dataLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // 项标题
        TextView itemTitle = new TextView(context);
        dataLayout.addView(itemTitle);
        // Weights 1 and 3 give the title a quarter of the row and the input three quarters. A 400
        // px row splits into 100 px and 300 px.
        itemTitle
                .setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        DisplayUtils.applyTextStyle(itemTitle, true);
        applyPadding(itemTitle);
        itemTitle.setBackgroundColor(Color.WHITE);
        itemTitle.setText(LocaleResources.resources.account);
        // 项目数据内容
        accountInput = new EditText(context);
        dataLayout.addView(accountInput);
        // The password row below repeats the same 1:3 weights, so both inputs line up in one
        // column.
        accountInput.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
        DisplayUtils.applyTextStyle(accountInput, false);
        applyPadding(accountInput);
        accountInput.setBackgroundColor(Color.WHITE);
        accountInput.setHint(LocaleResources.resources.account);
        // ************************
        TextView splitLine = new TextView(context);
        splitLine.setBackgroundColor(ThemeColors.GRAY_HINT);
        splitLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        frame.addView(splitLine);
        // ****** 列表项 ******
        LinearLayout timeLayout = new LinearLayout(context);
        // This second row holds the password title and the password input.
        frame.addView(timeLayout);
        timeLayout.setOrientation(LinearLayout.HORIZONTAL);
        timeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // 项标题
        TextView timeTitle = new TextView(context);
        timeLayout.addView(timeTitle);
        timeTitle.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        DisplayUtils.applyTextStyle(timeTitle, true);
        applyPadding(timeTitle);
        timeTitle.setBackgroundColor(Color.WHITE);
        timeTitle.setText(LocaleResources.resources.password);
        // 密码输入框
        passwordInput = new EditText(context);
        timeLayout.addView(passwordInput);
        passwordInput.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));

        DisplayUtils.applyTextStyle(passwordInput, false);
        applyPadding(passwordInput);
        // The text class combined with the password variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // 密码输入
        passwordInput.setBackgroundColor(Color.WHITE);
        passwordInput.setHint(LocaleResources.resources.passwordHint);
        // ************************
    }

    /**
     * 事件监听器
     */
    public void setEventListener(AuthEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * 设置边距
     */
    private void applyPadding(TextView textView) {
        // Sets 10 dp top and bottom and keeps the existing left and right padding, such as the
        // padding applyTextStyle sets.
        int paddingVertical = DisplayUtils.dpToPx(10f);

        textView.setPadding(textView.getPaddingLeft(), paddingVertical, textView.getPaddingRight(), paddingVertical);
    }

    @Override
    public void onClick(View view) {
        // **** 返回按钮 ****
        if (view == backButton && eventListener != null) {
            eventListener.onCancel();
        }
        // **** 下一步按钮 ****
        else if (view == nextButton && eventListener != null) {
            // Passes the raw text of both fields, which may be empty, with no trimming.
            eventListener.onSubmit(accountInput.getText().toString(), passwordInput.getText().toString());
        }
    }

}
