/*
 * Asks for an immediate check whenever the app comes to the foreground; background needs nothing,
 * since checks do nothing there.
 */
package com.garsadex.watcher;

import com.garsadex.activitylock.ForegroundListener;

class LockStateListener implements ForegroundListener {

	final SafeComponentWatcher watcher;

	LockStateListener(SafeComponentWatcher watcher) {
		this.watcher = watcher;
	}

	@Override
	public void onForeground() {
		watcher.handler.sendEmptyMessage(SafeComponentWatcher.MSG_CHECK_STATE);
	}

	@Override
	public void onBackground() {
	}
}
