/*
 * Runnable that shows a short toast with the given message on the application's base context;
 * RedirectingProviderHandler posts it to the main handler when it blocks an operation.
 */
package com.garsadex.sec.providerhook;

import android.widget.Toast;

import com.garsadex.classloaderhook.HookedApplication;

class ToastTask implements Runnable {
	final String message;
	final RedirectingProviderHandler owner;

	ToastTask(RedirectingProviderHandler owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	public void run() {
		Toast.makeText(HookedApplication.getInstance().getBaseContext(), this.message, Toast.LENGTH_SHORT).show();
	}
}
