/*
 * A ComponentItem that, after the usual bound callback, also calls ProviderUtils.attach with a
 * fixed downloads provider authority.
 */
package com.garsadex.watcher;

import android.content.ComponentName;
import android.net.Uri;
import android.os.IBinder;

import com.garsadex.provider.ProviderUtils;

public class DownloadsProviderItem extends ComponentItem {

	public DownloadsProviderItem(String packageName, Uri uri, String launchAction, String broadcastAction) {
		super(packageName, uri, launchAction, broadcastAction);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		// context is set by attach; a connection before then skips the provider step.
		if (context != null) {
			ProviderUtils.attach(context, "com.garsadex.providers.downloads");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		super.onServiceDisconnected(name);
	}
}
