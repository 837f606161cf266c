/*
 * Creates a single-line text field for the auth forms. It uses the token as the hint, a light blue
 * hint colour, black centred text and zero padding, on a white rounded background from
 * DisplayUtils.roundedDrawable with corner argument 5. Callers may replace the input type
 * afterwards.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.garsadex.ssl.vpn.common.ThemeColors;

public class RoundEditText extends EditText {
	
	public RoundEditText(Context context, String token) {
		super(context);
		
		this.setHint(token);
		this.setInputType(InputType.TYPE_CLASS_TEXT);
		this.setHintTextColor(ThemeColors.BLUE_LIGHT);
		this.setTextColor(Color.BLACK);
		this.setGravity(Gravity.CENTER);
		this.setPadding(0, 0, 0, 0);
		
		this.setBackgroundDrawable(DisplayUtils.roundedDrawable(5, Color.WHITE));
	}
}
