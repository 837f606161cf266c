/*
 * Builds a full-screen lock warning panel in code: a phone- or tablet-specific background, a
 * keyhole icon, a message and a button stacked vertically between two invisible weighted spacers.
 * The constructor creates every child first and then calls setMode, which sets both texts and the
 * button's visibility. WarningButtonListener reads the mode field at click time to decide whether
 * a click opens the login screen. Only modes 0 and 1 are accepted.
 */
package com.garsadex.activitylock.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.ssl.vpn.common.LocaleResources;

public class LockWarningView extends LinearLayout {

    private final TextView messageView;
    private final Button actionButton;
    /**
     * Starts at -1, a value setMode never stores, so the constructor's setMode call is never
     * skipped as a repeat, even for mode 0.
     */
    int mode = -1;

    public LockWarningView(Context context, int mode) {
        super(context);

        if (DisplayUtils.isTablet(context)) {
            this.setBackground(new BitmapDrawable(this.getResources(), DisplayUtils.loadBitmap(context,
                    "pattern_lock_bg_pad.png")));
        } else {
            this.setBackground(new BitmapDrawable(this.getResources(), DisplayUtils.loadBitmap(context,
                    "pattern_lock_bg_phone.png")));
        }

        this.setOrientation(LinearLayout.VERTICAL);

        // blank upper Space
        View upperSpace = new View(getContext());
        // Height 0 with weight 30, against the bottom spacer's weight of 50, splits the leftover
        // height 30:50, so the icon, text and button sit above centre.
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 30f);
        upperSpace.setLayoutParams(spaceParams);
        upperSpace.setVisibility(View.INVISIBLE);

        this.addView(upperSpace);
        // keyhole icon
        Drawable img_keyhole = new BitmapDrawable(getResources(),
                DisplayUtils.loadBitmap(context, "pattern_lock_keyhole.png"));

        View keyhole = new View(context);
        // A 64 by 64 dp square, centred horizontally by its gravity.
        LinearLayout.LayoutParams keyholeParams = new LinearLayout.LayoutParams(
                DisplayUtils.dpToPx(64), DisplayUtils.dpToPx(64));
        keyholeParams.gravity = Gravity.CENTER;

        keyhole.setLayoutParams(keyholeParams);
        keyhole.setBackground(img_keyhole);

        this.addView(keyhole);

        // warning text
        messageView = new TextView(getContext());
        messageView.setText(LocaleResources.resources.warningText);
        messageView.setTextColor(0xFFFFFFFF);

        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.CENTER;
        messageParams.topMargin = DisplayUtils.dpToPx(10);
        messageView.setLayoutParams(messageParams);
        messageView.setGravity(Gravity.CENTER);

        this.addView(messageView);

        // action button
        actionButton = new Button(context);
        actionButton.setText(LocaleResources.resources.warningButtonText);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER;
        buttonParams.topMargin = DisplayUtils.dpToPx(10);
        actionButton.setLayoutParams(buttonParams);

        actionButton.setOnClickListener(new WarningButtonListener(this));

        this.addView(actionButton);

        // blank bottom space
        View bottomSpace = new View(getContext());
        LinearLayout.LayoutParams spaceParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 50f);
        bottomSpace.setLayoutParams(spaceParams2);
        bottomSpace.setVisibility(View.INVISIBLE);

        this.addView(bottomSpace);

        // Must run after messageView and actionButton are created, because setMode writes to both.
        setMode(mode);

    }

    /**
     * Returns at once if the mode is unchanged. Otherwise it sets the texts for the new mode and
     * stores the mode only after the switch, so an unknown value throws IllegalArgumentException
     * and leaves mode as it was.
     */
    public void setMode(int newMode) {
        if (mode == newMode) {
            return;
        }

        switch (newMode) {
            case 0:
                messageView.setText(LocaleResources.resources.warningText);
                actionButton.setText(LocaleResources.resources.warningButtonText);
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not move
                // between modes; clicks would do nothing here anyway, because
                // WarningButtonListener acts only in mode 1.
                actionButton.setVisibility(View.INVISIBLE);
                break;

            // the button opens the login screen in this mode
            case 1:
                messageView.setText(LocaleResources.resources.reloginText);
                actionButton.setText(LocaleResources.resources.reloginButtonText);
                actionButton.setVisibility(View.VISIBLE);
                break;

            default:
                throw new IllegalArgumentException("Unknown mode " + newMode);
        }

        mode = newMode;
    }

}
