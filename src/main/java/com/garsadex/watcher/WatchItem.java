/*
 * Pairs a watched component with its mutable state; toString gives {package, state} for log lines.
 */
package com.garsadex.watcher;

class WatchItem {
	public WatchItemState state;
	public final WatchedComponent item;

	public WatchItem(WatchedComponent item) {
		this.item = item;
	}

	@Override
	public String toString() {
		return '{' + item.getPackageName() + ", " + state + '}';
	}
}
