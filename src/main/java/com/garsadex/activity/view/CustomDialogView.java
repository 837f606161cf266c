/*
 * Builds, entirely in code, a vertical dialog body of four stacked rows: a centered title, a
 * padded black message area, a one-pixel gray rule, and a horizontal bar with two equally wide
 * buttons split by a one-pixel divider. The child views are public fields, so the caller fills in
 * texts, listeners and visibility after construction. The constructor sets no text apart from an
 * empty title.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.ssl.vpn.common.ThemeColors;

public class CustomDialogView extends LinearLayout {
    /**
     * Public and assigned once in the constructor. Callers set message, title and button texts
     * directly on these views.
     */
    public TextView messageView;
    public TextView titleView;
    public View dividerView;
    public Button leftButton;
    public Button rightButton;
    
    public CustomDialogView(Context context) {
        super(context);
        
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        this.setOrientation(VERTICAL);
        
        // title view
        LinearLayout titleFrame = new LinearLayout(context);
        // Each child is added first and given its layout params afterwards. The later
        // setLayoutParams call replaces the defaults from addView, so the final layout is the same
        // as passing the params to addView.
        addView(titleFrame);      
        titleFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        titleFrame.setGravity(Gravity.CENTER);
        titleFrame.setOrientation(HORIZONTAL);
        // Padding values in this class are raw pixels, not dp, so the insets look smaller on
        // denser screens.
        titleFrame.setPadding(30, 15, 30, 0);
        titleView = new TextView(context);
        titleFrame.addView(titleView);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(titleLayoutParams);
        titleView.setText("");
        titleView.setTextSize(17f);
        
        // message view
        LinearLayout messageFrame = new LinearLayout(context);
        addView(messageFrame);
        messageFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        messageFrame.setOrientation(VERTICAL);
        // The 60-pixel minimum keeps the message band visible even when no message text is set.
        messageFrame.setMinimumHeight(60);
        messageView = new TextView(context);
        messageFrame.addView(messageView);
        LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        messageView.setLayoutParams(messageLayoutParams);
        messageView.setPadding(70, 50, 70, 50);
        messageView.setGravity(Gravity.START);
        messageView.setTextColor(Color.BLACK);
        messageView.setVerticalScrollBarEnabled(true);
        messageView.setTextSize(14);
        
        View separator1 = new View(context);
        addView(separator1);
        // A height of exactly one pixel gives a thin gray rule between the message and the button
        // bar.
        separator1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
        separator1.setBackgroundColor(Color.GRAY);
        
        // for button areas
        LinearLayout buttonFramePort = new LinearLayout(context);
        addView(buttonFramePort);
        buttonFramePort.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        buttonFramePort.setOrientation(HORIZONTAL);
        
        leftButton = new Button(context);
        buttonFramePort.addView(leftButton);
        // Zero width with weight 1 on both buttons splits whatever the divider leaves, whatever
        // the label lengths. For example, a 601 px bar minus the 1 px divider gives each button
        // 300 px.
        leftButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        leftButton.setGravity(Gravity.CENTER);
        // Keeps labels in the case the caller supplies, overriding any theme that capitalises
        // button text.
        leftButton.setAllCaps(false);
        leftButton.setTextColor(ThemeColors.BLUE_BRIGHT);         
        leftButton.setTextSize(17f);

        dividerView = new View(context);
        buttonFramePort.addView(dividerView);
        // MATCH_PARENT height stretches the divider to the full height of the bar, which is set by
        // the taller button.
        dividerView.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
        dividerView.setBackgroundColor(ThemeColors.GRAY_LINE);
        
        rightButton = new Button(context);
        buttonFramePort.addView(rightButton);
        rightButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightButton.setGravity(Gravity.CENTER);
        rightButton.setAllCaps(false);
        rightButton.setTextColor(ThemeColors.BLUE_BRIGHT);  
        rightButton.setTextSize(17f);

    }
}
