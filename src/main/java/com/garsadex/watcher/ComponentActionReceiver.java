/*
 * Passes the component's configured broadcast on to its launch listener; other actions are
 * ignored, and so is any broadcast that arrives while no listener is set.
 */
package com.garsadex.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ComponentActionReceiver extends BroadcastReceiver {
	final ComponentItem owner;

	ComponentActionReceiver(ComponentItem owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		if (owner.broadcastAction.equals(action) && owner.launchListener != null) {
			owner.launchListener.onAppLaunched(owner);
		}
	}
}
