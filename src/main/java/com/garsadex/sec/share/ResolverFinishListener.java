/*
 * Closes the resolver activity when the view's close callback reports that it has finished.
 */
package com.garsadex.sec.share;

class ResolverFinishListener implements com.garsadex.sec.share.view.ResolverCloseCallback {

	final ResolverActivity activity;

	ResolverFinishListener(ResolverActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFinish() {
        activity.finish();
	}
}
