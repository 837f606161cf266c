/*
 * Forwards a click on a negative button set by string to the host's negativeClicked callback,
 * passing the owning fragment along.
 */
package com.garsadex.ssl.vpn.common.ui;

import android.content.DialogInterface;

class NegativeTextListener implements DialogInterface.OnClickListener {

	final AlertDialogFragment fragment;

	NegativeTextListener(AlertDialogFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.listener.negativeClicked(fragment);
	}

}
