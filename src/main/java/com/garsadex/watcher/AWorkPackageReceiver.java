package com.garsadex.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class AWorkPackageReceiver extends BroadcastReceiver {

	final AWorkWatcher owner;

	AWorkPackageReceiver(AWorkWatcher owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		Uri uri = intent != null ? intent.getData() : null;
		String packageName = uri != null ? uri.getSchemeSpecificPart() : null;
		if (packageName == null || !packageName.equals(owner.targetPackage)) {
			return;
		}

		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// aWork is installed again
			owner.installed = true;
			owner.retryCount = 0;
			owner.state = AWorkState.SERVICE_UNBOUND;
			owner.registerStartedReceiver();
			owner.handler.sendEmptyMessageDelayed(AWorkWatcher.MSG_CHECK_STATE, 3000);

		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// aWork is uninstalled
			owner.installed = false;
			owner.state = AWorkState.SERVICE_UNBOUND;
		}
	}
}
