/*
 * The contract SafeComponentWatcher uses: attach first, then probe installation and the provider,
 * then launch and bind.
 */
package com.garsadex.watcher;

import android.content.Context;

public interface WatchedComponent {
	String getPackageName();

	void attach(Context context, LaunchListener launchListener, ItemCallback callback);

	boolean isInstalled();

	boolean isProviderAvailable();

	void launch();

	void bind();
}
