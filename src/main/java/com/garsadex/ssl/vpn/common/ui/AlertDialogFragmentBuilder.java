/*
 * Collects dialog settings into a Bundle and hands it to a new AlertDialogFragment as its
 * arguments, using the same keys that onCreateDialog reads. Setters return the builder so calls
 * can be chained.
 */
package com.garsadex.ssl.vpn.common.ui;

import android.os.Bundle;

public class AlertDialogFragmentBuilder {

	private Bundle	args	= new Bundle();

	/**
	 * Each text setter zeroes the matching id so that the text form is used, and the id setter
	 * nulls the text; whichever call comes last wins.
	 */
	public AlertDialogFragmentBuilder setTitle(String text) {
		this.args.putString("title_text", text);
		this.args.putInt("title_id", 0);
		return this;
	}

	public AlertDialogFragmentBuilder setMessage(String text) {
		this.args.putString("message_text", text);
		this.args.putInt("message_id", 0);
		return this;
	}

	public AlertDialogFragmentBuilder setPositiveText(String text) {
		// This mixed-case key must match the one read in onCreateDialog exactly.
		this.args.putString("positive_TEXT", text);
		this.args.putInt("positive_id", 0);
		return this;
	}

	public AlertDialogFragmentBuilder setNegativeId(int id) {
		this.args.putInt("negative_id", id);
		this.args.putString("negative_text", null);
		return this;
	}

	public AlertDialogFragmentBuilder setNegativeText(String text) {
		this.args.putString("negative_text", text);
		this.args.putInt("negative_id", 0);
		return this;
	}

	public AlertDialogFragmentBuilder setCancelable(boolean cancelable) {
		this.args.putBoolean("cancelable", cancelable);
		return this;
	}

	/**
	 * Arguments are attached here, at creation, before the fragment can be added to an activity.
	 */
	public AlertDialogFragment build() {
		AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.setArguments(this.args);
		return dialog;
	}

}
