/*
 * Receives bind and unbind events for a watched component's service.
 */
package com.garsadex.watcher;

public interface ItemCallback {
	void onItemBound(WatchedComponent component);

	void onItemUnbound(WatchedComponent component);
}
