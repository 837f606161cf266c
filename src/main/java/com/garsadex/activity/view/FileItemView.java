/*
 * Builds one file browser row: an icon with 8dp left padding, followed by a label that is styled
 * like a button but has its background cleared. Blocking descendant focus and disabling label
 * clicks keep the whole row as the list's single click target.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

class FileItemView extends LinearLayout {
    final FileBrowserAdapter adapter;
    private ImageView icon;
    private TextView label;

    public FileItemView(FileBrowserAdapter fileBrowserAdapter, Context context, File file) {
        super(context);
        this.adapter = fileBrowserAdapter;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.icon = new ImageView(context);
        this.icon.setPadding(DisplayUtils.dpToPx(8.0f), 0, 0, 0);
        addView(this.icon);
        this.label = new TextView(context, null, android.R.attr.buttonStyle);
        this.label.setBackgroundDrawable(new ColorDrawable(0));
        DisplayUtils.applyTextStyle(this.label, true);
        this.label.setClickable(false);
        addView(this.label);
    }

    /**
     * Called on each bind, so a recycled row takes the icon and name of its new position.
     */
    public void bind(Bitmap bitmap, String str) {
        this.icon.setImageBitmap(bitmap);
        this.label.setText(str);
    }
}
