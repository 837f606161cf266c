/*
 * Forwards a click on a negative button set by resource id to the host's negativeClicked callback,
 * passing the owning fragment.
 */
package com.garsadex.ssl.vpn.common.ui;

import android.content.DialogInterface;

class NegativeIdListener implements DialogInterface.OnClickListener {

	final AlertDialogFragment fragment;

	NegativeIdListener(AlertDialogFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.listener.negativeClicked(fragment);
	}

}
