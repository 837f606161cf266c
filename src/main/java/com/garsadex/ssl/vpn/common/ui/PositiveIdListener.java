/*
 * Forwards a click on a positive button set by resource id to the host's positiveClicked callback,
 * passing the owning fragment.
 */
package com.garsadex.ssl.vpn.common.ui;

import android.content.DialogInterface;

class PositiveIdListener implements DialogInterface.OnClickListener{

	final AlertDialogFragment fragment;

	PositiveIdListener(AlertDialogFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.listener.positiveClicked(fragment);
	}

}
