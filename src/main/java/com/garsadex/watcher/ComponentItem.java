/*
 * Default WatchedComponent: one package described by a launch action, a content URI probe and a
 * started-broadcast action. It is its own ServiceConnection and turns connect and disconnect into
 * ItemCallback calls. Its receiver turns the started broadcast into a LaunchListener call. attach
 * must run first, because every probe, launch and bind uses the context it stores.
 */
package com.garsadex.watcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.garsadex.ssl.vpn.VpnComponentType;
import com.garsadex.ssl.vpn.common.IoUtils;
import com.garsadex.ssl.vpn.common.VersionUtils;

import java.util.Locale;

public class ComponentItem implements ServiceConnection, WatchedComponent {

	private final String packageName;
	private final Uri    uri;
	private final String launchAction;
	final         String broadcastAction;

	private final BroadcastReceiver receiver = new ComponentActionReceiver(this);
	protected Context context;
	LaunchListener    launchListener;
	private ItemCallback      callback;

	public ComponentItem(String packageName, Uri uri, String launchAction, String broadcastAction) {
		this.packageName = packageName;
		this.uri = uri;
		this.launchAction = launchAction;
		this.broadcastAction = broadcastAction;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// callback stays null until attach, so a connection reported before then goes to no one.
		if (callback != null) {
			callback.onItemBound(this);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (callback != null) {
			callback.onItemUnbound(this);
		}
	}

	@Override
	public void attach(Context context, LaunchListener launchListener, ItemCallback callback) {
		this.context = context;
		this.launchListener = launchListener;
		this.callback = callback;
		IntentFilter filter = new IntentFilter(broadcastAction);
		this.context.registerReceiver(receiver, filter);
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public boolean isInstalled() {
		// No package is set, so this is true when any installed app resolves the launch action as
		// an activity.
		return new Intent(launchAction).resolveActivity(context.getPackageManager()) != null;
	}

	@Override
	public boolean isProviderAvailable() {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			// A thrown exception leaves cursor null and the result false; the cursor is closed
			// before returning, and only whether it was non-null is used.
			cursor = contentResolver.query(uri, null, null, null, null);
		} catch (Exception ignore) {
		} finally {
			IoUtils.closeQuietly(cursor);
		}
		return cursor != null;
	}

	@Override
	public void launch() {
		try {
			Intent intent = new Intent(launchAction);
			intent.setPackage(packageName);
			// Same manufacturer split as the watcher; any failure is swallowed, and the caller's
			// launch timeout recovers from it.
			if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("xiaomi")) {
				context.startService(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception ignore) {
		}
	}

	@Override
	public void bind() {
		try {
			// Dropping a previous binding first keeps the item to one binding; the exception
			// thrown when nothing is bound is ignored.
			context.unbindService(this);
		} catch (Exception ignore) {
		}

		Intent intent = new Intent(launchAction);
		intent.setPackage(packageName);
		Intent eIntent = VersionUtils.toExplicitIntent(context, intent, VpnComponentType.SERVICE);
		try {
			// Bind failures are swallowed; the caller's bind timeout then returns the item to
			// SERVICE_UNBOUND.
			context.bindService(eIntent, this, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} catch (Exception ignore) {
		}
	}
}
