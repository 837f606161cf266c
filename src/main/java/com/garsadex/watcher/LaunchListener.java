/*
 * Called when a watched component broadcasts that it has started.
 */
package com.garsadex.watcher;

public interface LaunchListener {
	void onAppLaunched(WatchedComponent component);
}
