/*
 * Callbacks a host activity receives from an AlertDialogFragment when the dialog is cancelled or
 * dismissed, or a button is clicked.
 */
package com.garsadex.ssl.vpn.common.ui;

public interface AlertDialogCallback {
	void cancelled(AlertDialogFragment dialog);
	void dismissed(AlertDialogFragment dialog);
	void positiveClicked(AlertDialogFragment dialog);
	void negativeClicked(AlertDialogFragment dialog);
}
