/*
 * A full-size overlay that centers a progress spinner above a message line. setMessage replaces
 * the text at any time. Its own layout params are FrameLayout params, which match a FrameLayout
 * parent.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadingView extends RelativeLayout {

	private final TextView messageView;

	/**
	 * Set loading message
	 */
	public void setMessage(String message){
		this.messageView.setText(message);
	}

	public LoadingView(Context context){
		super(context);

		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout center = new LinearLayout(context);
		this.addView(center);
		center.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// CENTER_IN_PARENT places the column in the middle of the overlay both horizontally and
		// vertically.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		center.setLayoutParams(lp);
		// Centers each child horizontally within the column, so a message wider than the spinner
		// stays aligned under it.
		center.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		
		ProgressBar progBar = new ProgressBar(context);
		center.addView(progBar );
		progBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The message starts empty until setMessage is called.
		this.messageView = new TextView(context);
		center.addView(this.messageView);
		this.messageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

}
