/*
 * Forwards the started broadcast to the owner's handler as MSG_APP_LAUNCHED, which only moves the
 * watcher forward while it is in APP_LAUNCHING.
 */
package com.garsadex.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AWorkStartedReceiver extends BroadcastReceiver {

	final AWorkWatcher owner;

	AWorkStartedReceiver(AWorkWatcher owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		if (AWorkWatcher.ACTION_AWORK_STARTED.equals(action)) {
			owner.handler.sendEmptyMessage(AWorkWatcher.MSG_APP_LAUNCHED);
		}
	}
}
