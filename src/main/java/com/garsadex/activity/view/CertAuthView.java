/*
 * Certificate login panel, stacked vertically and centered: a certificate-picker button, a login
 * button, and a remember check box that is created but kept invisible. Callers wire clicks through
 * the setters, and a long press on login is routed to LongClickListener.onCertLogin.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.garsadex.ssl.vpn.common.ThemeColors;
import com.garsadex.ssl.vpn.common.UiStrings;

public class CertAuthView extends LinearLayout
{
    ///////////////////////////////////////////////////////////////////
    /// Data members
    private Button certButton;
    private FlatButton loginButton;
    private CheckBox rememberCheck;
    LongClickListener longClickListener;
    
    ///////////////////////////////////////////////////////////////////
    /// Construction
    public CertAuthView(Context context)
    {
        super(context);
        
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        
        // Both buttons share this one LayoutParams instance (full width, 48 dp high, 5 dp top
        // margin), so changing it later changes both.
        LayoutParams buttonParams = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                
        buttonParams.setMargins(0, DisplayUtils.dpToPx(5), 0, 0);
        buttonParams.height = DisplayUtils.dpToPx(48);
        
        certButton = new Button(context);
        certButton.setText(UiStrings.strings.CERT);
        certButton.setLayoutParams(buttonParams);
        certButton.setPadding(0, 0, 0, 0);
        
        // Colors pair with the state sets by index: pressed-enabled gets soft gray,
        // enabled-focused gets gray, and everything else gets pale blue, because the empty set
        // matches any state and is checked last.
        int colors[] = new int[] {
            ThemeColors.GRAY_SOFT,
            Color.GRAY,
            ThemeColors.BLUE_PALE
        };
        
        int colorStates[][] = new int[][] {
            Button.PRESSED_ENABLED_STATE_SET,
            Button.ENABLED_FOCUSED_STATE_SET,
            Button.EMPTY_STATE_SET
        };
        certButton.setTextColor(new ColorStateList(colorStates, colors));
        certButton.setBackgroundDrawable(DisplayUtils.roundedDrawable(5, Color.WHITE));
        
        addView(certButton);
        
        loginButton = new FlatButton(context, UiStrings.strings.LOGIN);
        loginButton.setLayoutParams(buttonParams);
        addView(loginButton);
        
        LinearLayout checkPanel = new LinearLayout(context);
        checkPanel.setOrientation(HORIZONTAL);
        checkPanel.setLayoutParams(new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        rememberCheck = new CheckBox(context);
        rememberCheck.setText(UiStrings.strings.REMEMBER);
        rememberCheck.setTextColor(ThemeColors.GREEN_SUCCESS);
        checkPanel.addView(rememberCheck);
        addView(checkPanel);
        
        // INVISIBLE, unlike GONE, keeps the check box's space, so the panel still reserves room
        // below the login button.
        rememberCheck.setVisibility(View.INVISIBLE);
    }
    
    ///////////////////////////////////////////////////////////////////
    /// API's
    public void setCertText(String text)
    {
        certButton.setText(text);
    }
    
    public void setOnCertClickListener(View.OnClickListener l)
    {
        certButton.setOnClickListener(l);
    }
    
    public void setOnLoginClickListener(View.OnClickListener l)
    {
        loginButton.setOnClickListener(l);
    }
    
    public void setOnLoginLongClickListener(LongClickListener l)
    {
        this.longClickListener = l;
        // The lambda reads the field at press time, so the most recently set listener is used;
        // returning true consumes the long press, so no normal click follows it.
        loginButton.setOnLongClickListener(v -> { longClickListener.onCertLogin(); return true; });
    }
    
    public void setLoginText(String text)
    {
    	if(loginButton != null)
    		loginButton.setText(text);
    }
}
