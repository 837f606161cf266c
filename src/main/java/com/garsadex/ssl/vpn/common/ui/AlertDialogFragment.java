/*
 * Shows an alert dialog whose title, message, buttons and cancelability come from the fragment's
 * argument bundle, usually filled by AlertDialogFragmentBuilder. onAttach requires the host
 * activity to implement AlertDialogCallback and keeps it as the listener. onCreateDialog then
 * builds the dialog and wires each button to a small listener class that forwards the click to
 * that same callback. Cancel and dismiss events are forwarded the same way.
 */
package com.garsadex.ssl.vpn.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment {
	
	/**
	 * Host activity, set in onAttach; the package-level button listeners read it directly when a
	 * click arrives.
	 */
	AlertDialogCallback	listener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time so that later callbacks never reach a host that cannot receive
		// them.
		if (!(activity instanceof AlertDialogCallback)) {
			throw new IllegalArgumentException("activity MUST implements "
					+ AlertDialogCallback.class.getName());
		}
		listener = (AlertDialogCallback) activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Each text part may be given as a resource id or as a string; an absent id reads as 0 and
		// an absent string as null.
		int titleId = args.getInt("title_id");
		String titleText = args.getString("title_text");
		int messageId = args.getInt("message_id");
		String messageText = args.getString("message_text");
		int positiveId = args.getInt("positive_id");
		String positiveText = args.getString("positive_TEXT");
		int negativeId = args.getInt("negative_id");
		String negativeText = args.getString("negative_text");
		// Defaults to true when the builder never called setCancelable.
		boolean cancelable = args.getBoolean("cancelable", true);
		this.setCancelable(cancelable);
		
		// A non-zero id takes precedence over text, and a part with neither is left out, so a
		// bundle with no button keys yields a dialog without buttons.
		if (titleId != 0) {
			builder.setTitle(titleId);
		} else if (titleText != null) {
			builder.setTitle(titleText);
		}
		
		if (messageId != 0) {
			builder.setMessage(messageId);
		} else if (messageText != null) {
			builder.setMessage(messageText);
		}
		
		if (positiveId != 0) {
			builder.setPositiveButton(positiveId,
					new PositiveIdListener(this));
		} else if (positiveText != null) {
			builder.setPositiveButton(positiveText, new PositiveTextListener(
					this));
		}
		
		if (negativeId != 0) {
			builder.setNegativeButton(negativeId,
					new NegativeIdListener(this));
		} else if (negativeText != null) {
			builder.setNegativeButton(negativeText, new NegativeTextListener(
					this));
		}

		return builder.create();
	}
	
	/**
	 * Updates the message of a dialog that is already built; before onCreateDialog has run,
	 * getDialog returns null and the call does nothing.
	 */
	public void setMessage(CharSequence message) {
		AlertDialog dialog = (AlertDialog) this.getDialog();
		if (dialog == null) {
			return;
		}
		
		dialog.setMessage(message);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs after the framework's own handling and passes this fragment, so a host can tell its
		// dialogs apart.
		listener.cancelled(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		listener.dismissed(this);
	}
	
}
