/*
 * Builds the code-entry dialog body as a vertical stack: a centered bold title, a tip line, a
 * single-line input, a one-pixel rule, and a row of Cancel and Confirm buttons of equal width
 * split by a one-pixel line. Through AuthDlgView a listener can read or clear the input, change
 * the tips and the cancel caption, and hide the keyboard. Button clicks are handled by
 * CancelClickListener and ConfirmClickListener, each given this view. The authEventListener field
 * they can read from this package is set through setAuthEventListener.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.auth.AuthDlgView;
import com.garsadex.activity.auth.AuthEventListener;
import com.garsadex.ssl.vpn.common.ThemeColors;
import com.garsadex.ssl.vpn.common.UiStrings;

public class BaseAuthDlgViewImpl extends LinearLayout implements AuthDlgView
{
    /**
     * Cancel gets its non-zero radii in the last pair and Confirm in the third pair, so each
     * rounds a single outer corner with the same radius 8 used for the dialog background.
     */
    private static final float[] leftCorners = 
        new float[] { 0, 0, 0, 0, 0, 0, 8, 8 };
    private static final float[] rightCorners =
        new float[] { 0, 0, 0, 0, 8, 8, 0, 0 };
    
    private TextView titleView;
    private TextView tipsView;
    private EditText passwordInput;
    private Button cancelButton, loginButton;
    /**
     * Package-visible rather than private, so the click-listener classes created in the
     * constructor, which hold this view, can read it.
     */
    AuthEventListener authEventListener = null;
  
    public BaseAuthDlgViewImpl(Context context, String title)
    {
        super(context);
        
        Drawable background = DisplayUtils.roundedDrawable(8, ThemeColors.GRAY_LIGHT);
        setBackgroundDrawable(background);
        setOrientation(VERTICAL);
        
        LayoutParams parms = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(parms);
        
        titleView = new TextView(context);
        addView(titleView);
        titleView.setGravity(Gravity.CENTER);
        parms = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(parms);
        titleView.setTextColor(ThemeColors.BLUE_TINT);
        DisplayUtils.applyTextStyle(titleView, false);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setText(title);
        
        tipsView = new TextView(context);
        addView(tipsView);
        tipsView.setGravity(Gravity.CENTER);
        parms = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tipsView.setLayoutParams(parms);
        tipsView.setTextColor(Color.BLACK);
        DisplayUtils.applyTextStyle(tipsView, false);
        tipsView.setText(UiStrings.strings.TIPS);
        
        passwordInput = new EditText(context);
        addView(passwordInput);
        passwordInput.setGravity(Gravity.CENTER_VERTICAL);
        passwordInput.setSingleLine();
        passwordInput.setBackgroundDrawable(DisplayUtils.roundedDrawable(5, Color.WHITE));
        // The input is a fixed 48 dp tall, with 12 dp side margins and 10 dp above and below.
        int height = DisplayUtils.dpToPx(48);
        parms = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        
        int margin = DisplayUtils.dpToPx(12);
        int vMargin = DisplayUtils.dpToPx(10);
        parms.setMargins(margin, vMargin, margin, vMargin);
        passwordInput.setLayoutParams(parms);
     
        // A bare TextView one pixel high serves as the horizontal rule between the input and the
        // button row.
        TextView cross = new TextView(context);
        cross.setBackgroundColor(ThemeColors.GRAY_MEDIUM);
        cross.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        addView(cross);
        
        LinearLayout lowPanel = new LinearLayout(context);
        addView(lowPanel);
        lowPanel.setOrientation(HORIZONTAL);
        lowPanel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        cancelButton = new AuthDlgButton(context, UiStrings.strings.CANCEL, leftCorners);
        lowPanel.addView(cancelButton);
        // Zero width with weight 1 on both buttons splits the row evenly, after the 1 px vertical
        // line takes its share.
        cancelButton.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        cancelButton.setOnClickListener(new CancelClickListener(this));
        
        TextView vLine = new TextView(context);
        vLine.setBackgroundColor(ThemeColors.GRAY_MEDIUM);
        vLine.setLayoutParams(new LayoutParams(1, LayoutParams.MATCH_PARENT));
        lowPanel.addView(vLine);
        
        loginButton = new AuthDlgButton(context, UiStrings.strings.CONFIRM, rightCorners); 
        lowPanel.addView(loginButton);
        loginButton.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        loginButton.setOnClickListener(new ConfirmClickListener(this));
    }

    @Override
    public void hideKeyboard()
    {
        // The input's window token exists only while the dialog is attached to a window, so hiding
        // the keyboard has an effect only then.
        InputMethodManager root = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        root.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    }

    @Override
    public void setTips(String msg)
    {
        tipsView.setText(msg );
    }

    @Override
    public String getInputText()
    {
       return passwordInput.getText().toString();
    }
    
    public void clearInput()
    {
        passwordInput.setText("");
    }

    public void setAuthEventListener(AuthEventListener l)
    {
        authEventListener = l;
    }

    @Override
    public void setCancelCaption(String caption)
    {
        cancelButton.setText(caption);
    }
}
