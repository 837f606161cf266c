/*
 * Dialog button whose background turns divider gray while pressed or focused and uses a lighter
 * gray otherwise, with blue text when enabled and gray when disabled. One constructor uses flat
 * color fills, the other rounded fills built from a caller-supplied corner array. Both
 * constructors share the static text-color tables.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import com.garsadex.ssl.vpn.common.ThemeColors;

public class AuthDlgButton extends Button
{
    private static final int colors[];
    private static final int colorStates[][];
    
    static
    {
        // ColorStateList takes the first state set that matches, so enabled maps to blue and the
        // empty set, which matches any state, catches the disabled case; swapping the two entries
        // would turn every state gray.
        colors = new int[] {
            ThemeColors.BLUE_TINT_ALT, Color.GRAY };
        colorStates = new int[][] { 
            Button.ENABLED_STATE_SET,
            Button.EMPTY_STATE_SET
        };
    }
    
    public AuthDlgButton(Context context, String caption)
    {
        super(context);
        
        setText(caption);
        setTextColor(ThemeColors.BLUE_TINT_ALT);
        // StateListDrawable also matches in insertion order, so the pressed and focused entries
        // must come before the catch-all empty set or they would never show.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(PRESSED_ENABLED_STATE_SET, new ColorDrawable(ThemeColors.GRAY_DIVIDER));
        drawable.addState(ENABLED_FOCUSED_STATE_SET, new ColorDrawable(ThemeColors.GRAY_DIVIDER));
        drawable.addState(EMPTY_STATE_SET, new ColorDrawable(ThemeColors.GRAY_BACKGROUND));
        setBackgroundDrawable(drawable);
        
        setTextColor(new ColorStateList(colorStates, colors));
        DisplayUtils.applyTextStyle(this, false);
    }
    
    /**
     * The corners array is handed unchanged to DisplayUtils.roundedDrawable for all three state
     * fills; BaseAuthDlgViewImpl passes eight values here.
     */
    public AuthDlgButton(Context context, String caption, float corners[])
    {
        super(context);
        
        setText(caption);
        setTextColor(ThemeColors.BLUE_TINT_ALT);
    
        StateListDrawable drawable = new StateListDrawable();
        Drawable pressedDrawable= DisplayUtils.roundedDrawable(corners, ThemeColors.GRAY_DIVIDER);
        Drawable focusedDrawable= DisplayUtils.roundedDrawable(corners, ThemeColors.GRAY_DIVIDER);
        Drawable normalDrawable = DisplayUtils.roundedDrawable(corners, ThemeColors.GRAY_BACKGROUND);
        drawable.addState(PRESSED_ENABLED_STATE_SET, pressedDrawable);
        drawable.addState(ENABLED_FOCUSED_STATE_SET, focusedDrawable);
        drawable.addState(EMPTY_STATE_SET, normalDrawable);
        setBackgroundDrawable(drawable);
        
        setTextColor(new ColorStateList(colorStates, colors));
        DisplayUtils.applyTextStyle(this, false);
    }
}
