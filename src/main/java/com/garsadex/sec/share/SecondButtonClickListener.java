/*
 * Passes a click on the second button to the activity, along with whatever its secondTarget holds
 * at the moment of the click.
 */
package com.garsadex.sec.share;

import android.view.View;

class SecondButtonClickListener implements View.OnClickListener {

	final ResolverActivity activity;

	SecondButtonClickListener(ResolverActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onButtonClick(activity.secondTarget);
	}
}
