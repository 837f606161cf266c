/*
 * Builds one certificate row: a label that takes the free width, then a 48dp square icon. The
 * adapter sets the label and the icon on every bind. setDeleteMode turns the icon into a focusable
 * button with a pressed highlight, and getIconRect reports where the icon sits on screen.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.ssl.vpn.common.ThemeColors;

class CertItemView extends LinearLayout {
    final CertManageAdapter adapter;
    private StateListDrawable deleteBackground;
    private ImageView icon;
    private TextView label;

    public CertItemView(CertManageAdapter certManageAdapter, Context context) {
        super(context);
        this.label = null;
        this.icon = null;
        this.deleteBackground = null;
        this.adapter = certManageAdapter;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The label reuses the platform button style for its look, but its background is cleared
        // and clicks are disabled, which leaves touches to the row.
        this.label = new TextView(getContext(), null, android.R.attr.buttonStyle);
        addView(this.label);
        DisplayUtils.applyTextStyle(this.label, true);
        this.label.setBackgroundDrawable(new ColorDrawable(0));
        // Zero width with weight 1 gives the label all the space the icon leaves.
        this.label.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        this.label.setGravity(19);
        this.label.setClickable(false);
        this.icon = new ImageView(context);
        int dpToPx = DisplayUtils.dpToPx(48.0f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.width = dpToPx;
        layoutParams.height = dpToPx;
        this.icon.setLayoutParams(layoutParams);
        this.icon.setAdjustViewBounds(false);
        this.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Icon padding on each side is the label's right compound padding plus 8dp.
        int compoundPaddingRight = this.label.getCompoundPaddingRight() + DisplayUtils.dpToPx(8.0f);
        this.icon.setPadding(compoundPaddingRight, 0, compoundPaddingRight, 0);
        // The pressed state is added first because a StateListDrawable uses the first state that
        // matches, and the empty set matches every state.
        this.deleteBackground = new StateListDrawable();
        this.deleteBackground.addState(PRESSED_ENABLED_STATE_SET, new ColorDrawable(ThemeColors.BLUE_MEDIUM_ALT));
        this.deleteBackground.addState(EMPTY_STATE_SET, new ColorDrawable(0));
        addView(this.icon);
    }

    public void setLabel(String str) {
        this.label.setText(str);
    }

    /**
     * Clearing the background, focus and clicks undoes an earlier setDeleteMode on a recycled row.
     */
    public void setIcon(Bitmap bitmap) {
        this.icon.setImageBitmap(bitmap);
        this.icon.setBackgroundDrawable(null);
        this.icon.setFocusable(false);
        this.icon.setClickable(false);
    }

    public void setDeleteMode() {
        this.icon.setBackgroundDrawable(this.deleteBackground);
        this.icon.setFocusable(true);
        this.icon.setClickable(true);
    }

    public void setIconClickListener(View.OnClickListener onClickListener) {
        this.icon.setOnClickListener(onClickListener);
    }

    /**
     * Moves the icon's visible local rectangle to the icon's on-screen origin, which gives screen
     * coordinates with the visible width and height.
     */
    public Rect getIconRect() {
        Rect rect = new Rect();
        int[] iArr = new int[2];
        this.icon.getLocalVisibleRect(rect);
        this.icon.getLocationOnScreen(iArr);
        rect.offsetTo(iArr[0], iArr[1]);
        return rect;
    }
}
