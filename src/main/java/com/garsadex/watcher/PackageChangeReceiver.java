/*
 * On package install and removal broadcasts, updates the state of registered components and
 * schedules a check so the watcher reacts.
 */
package com.garsadex.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

class PackageChangeReceiver extends BroadcastReceiver {

	final SafeComponentWatcher watcher;

	PackageChangeReceiver(SafeComponentWatcher watcher) {
		this.watcher = watcher;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		Uri uri = intent.getData();
		// For package: data URIs the scheme-specific part is the package name; packages not
		// registered with the watcher are ignored.
		String packageName = uri != null ? uri.getSchemeSpecificPart() : null;
		if (TextUtils.isEmpty(packageName)) {
			return;
		}

		WatchItem container = (WatchItem)watcher.items.get(packageName);
		if (container == null) {
			return;
		}

		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// a safe component is installed
			container.state = WatchItemState.SERVICE_UNBOUND;
			watcher.handler.sendEmptyMessageDelayed(SafeComponentWatcher.MSG_CHECK_STATE, 3000);

		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// a safe component is uninstalled
			container.state = WatchItemState.APP_UNINSTALLED;
			// If the removed component was current, the slot is freed so the delayed check can
			// choose another item; an app update sends removal then addition, which ends in
			// SERVICE_UNBOUND.
			if (watcher.currentItem == container) {
				watcher.currentItem = null;
				watcher.handler.sendEmptyMessageDelayed(SafeComponentWatcher.MSG_CHECK_STATE, 3000);
			}
		}
	}
}
