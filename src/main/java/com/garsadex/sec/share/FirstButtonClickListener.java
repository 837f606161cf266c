/*
 * Passes a click on the first button to the activity, along with whatever its firstTarget holds at
 * the moment of the click.
 */
package com.garsadex.sec.share;

import android.view.View;

class FirstButtonClickListener implements View.OnClickListener {

	final ResolverActivity activity;

	FirstButtonClickListener(ResolverActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
        activity.onButtonClick(activity.firstTarget);
	}
}
