/*
 * Empty LinearLayout that fills its parent and paints the theme's gray-text color as its
 * background.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.garsadex.ssl.vpn.common.ThemeColors;

public class AlertDialogView extends LinearLayout {

	public AlertDialogView(Context context) {
		super(context);
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		setBackgroundColor(ThemeColors.GRAY_TEXT);
	}

}
