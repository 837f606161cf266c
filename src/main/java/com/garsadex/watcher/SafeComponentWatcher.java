/*
 * Keeps registered components launched and bound one at a time through a state machine on a
 * main-thread Handler. Each component lives in a WatchItem keyed by package name; a check takes
 * the first unbound item as currentItem, launches or binds it, and arms a timeout. Launched, bound
 * and timeout messages carry their WatchItem and are dropped unless it is currentItem, so leftover
 * messages from an earlier item cannot disturb the current one. Once an item binds, the slot is
 * cleared and the next unbound item is taken. start does nothing until at least one component is
 * registered.
 */
package com.garsadex.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.activitylock.ForegroundListener;
import com.garsadex.activitylock.ForegroundTracker;
import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class SafeComponentWatcher implements Handler.Callback, ItemCallback, LaunchListener {

	private static final String TAG = "SafeComponentWatcher";

	static final int MSG_CHECK_STATE          = 1;
	static final int MSG_LAUNCH_APP_TIMEOUT   = 2;
	static final int MSG_APP_LAUNCHED         = 3;
	static final int MSG_BIND_SERVICE_TIMEOUT = 4;
	static final int MSG_SERVICE_BOUND        = 5;

	private final Context context;
	final         Handler handler;

	/** Available items by package name. */
	final         Map                     items                 = new HashMap(4);
	/** 是否启动监听 */
	private boolean started               = false;

	/** 当前检查或拉起的组件 */
	WatchItem currentItem;

	private final ForegroundListener  lockListener          = new LockStateListener(this);
	private final BroadcastReceiver   receiver              = new PackageChangeReceiver(this);

	public SafeComponentWatcher(Context context) {
		this.context = context;
		// Main looper; the receivers, the foreground listener and the item callbacks all post
		// here, so state transitions are handled on one thread.
		handler = new Handler(Looper.getMainLooper(), this);
	}

	public void register(WatchedComponent item) {
		String packageName = item != null ? item.getPackageName() : null;
		// A null component or an empty package name is rejected; registering a package again
		// replaces the earlier map entry.
		if (TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException("packageName or target cannot be empty/null");
		}

		WatchItem container = new WatchItem(item);
		items.put(packageName, container);
		// attach comes before isInstalled because ComponentItem's probes use the context passed
		// here.
		item.attach(context, this, this);
		container.state = item.isInstalled() ? WatchItemState.SERVICE_UNBOUND :
				WatchItemState.APP_UNINSTALLED;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started || items.isEmpty()) {
			return;
		}
		started = true;

		// Foreground events post checks, so work that paused in background resumes when the app
		// returns.
		ForegroundTracker.get().addListener(lockListener);

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		context.registerReceiver(receiver, filter);

		handler.sendEmptyMessageDelayed(MSG_CHECK_STATE, 500);
	}

	private WatchItem findUnboundItem() {
		// HashMap order is unspecified, so which unbound item is served first is not fixed; items
		// in every other state are skipped.
		for (WatchItem item : (Collection<WatchItem>)items.values()) {
			if (item.state == WatchItemState.SERVICE_UNBOUND) {
				return item;
			}
		}
		return null;
	}

	@Override
	public void onAppLaunched(WatchedComponent item) {
		String packageName = item.getPackageName();
		WatchItem container = (WatchItem)items.get(packageName);
		if (container != null) {
			handler.obtainMessage(MSG_APP_LAUNCHED, container).sendToTarget();
		}
	}

	@Override
	public void onItemBound(WatchedComponent item) {
		String packageName = item.getPackageName();
		WatchItem container = (WatchItem)items.get(packageName);
		if (container != null) {
			// State is set before the message is posted, so the item stays SERVICE_BOUND even if
			// the message is later dropped for not being current.
			container.state = WatchItemState.SERVICE_BOUND;
			handler.obtainMessage(MSG_SERVICE_BOUND, container).sendToTarget();
		}
	}

	@Override
	public void onItemUnbound(WatchedComponent item) {
		String packageName = item.getPackageName();
		WatchItem container = (WatchItem)items.get(packageName);
		if (container != null) {
			container.state = WatchItemState.SERVICE_UNBOUND;
			// A lost connection makes the item eligible again, and a check is scheduled 3 seconds
			// later.
			handler.sendEmptyMessageDelayed(MSG_CHECK_STATE, 3000);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Check messages are posted empty, so container is null for them; every other code is
		// posted with a WatchItem.
		WatchItem container = (WatchItem)msg.obj;
		Log.info(TAG, "handleMessage " + messageName(msg.what) + " for " + container);

		// Example: item A's bind timeout fires after the slot has moved to B; currentItem is B, so
		// the message is dropped.
		if (currentItem != container && msg.what != MSG_CHECK_STATE) {
			Log.warn(TAG, "not message of current item, ignore it");
			return true;
		}

		switch (msg.what) {
		case MSG_CHECK_STATE: {
			/*
			 * 确保客户端处于后台，并处于运行状态
			 */
			if (currentItem == null) {
				// The slot is kept until its item binds or is uninstalled, so later checks keep
				// working on the same item.
				currentItem = findUnboundItem();
			}
			Log.info(TAG, "mCurrentItem=" + currentItem + " , background=" +
					ForegroundTracker.get().isInBackground());

			// Leaves a launch or bind that is in progress alone, and does nothing in background
			// until a foreground event posts a new check.
			if (currentItem == null || currentItem.state != WatchItemState.SERVICE_UNBOUND ||
					ForegroundTracker.get().isInBackground()) {
				return true;
			}

			// No provider answer means launch with a 3-second timeout; an answering provider means
			// bind with a 2-second timeout. Each timeout is armed first, so it fires even when
			// launch or bind swallows a failure.
			if (!currentItem.item.isProviderAvailable()) {
				currentItem.state = WatchItemState.APP_LAUNCHING;
				Message message = handler.obtainMessage(MSG_LAUNCH_APP_TIMEOUT, currentItem);
				handler.sendMessageDelayed(message, 3000);
				currentItem.item.launch();
			} else {
				currentItem.state = WatchItemState.SERVICE_BINDING;
				Message message = handler.obtainMessage(MSG_BIND_SERVICE_TIMEOUT, currentItem);
				handler.sendMessageDelayed(message, 2000);
				currentItem.item.bind();
			}
			return true;
		}

		case MSG_LAUNCH_APP_TIMEOUT: {
			/*
			 * 拉起组件超时, 重新检查状态
			 */
			if (container.state == WatchItemState.APP_LAUNCHING) {
				// currentItem is kept, so the next check retries the same item; a component that
				// never answers is retried about every 3 seconds while in the foreground.
				container.state = WatchItemState.SERVICE_UNBOUND;
				handler.sendEmptyMessage(MSG_CHECK_STATE);
			}
			return true;
		}

		case MSG_APP_LAUNCHED: {
			/*
			 * 组件已拉起, 触发服务的绑定
			 */
			if (container.state == WatchItemState.APP_LAUNCHING) {
				container.state = WatchItemState.SERVICE_BINDING;
				// Passing the container to removeMessages cancels only this item's launch timeout.
				handler.removeMessages(MSG_LAUNCH_APP_TIMEOUT, container);
				Message message = handler.obtainMessage(MSG_BIND_SERVICE_TIMEOUT, container);
				handler.sendMessageDelayed(message, 2000);
				container.item.bind();
			}
			return true;
		}

		case MSG_BIND_SERVICE_TIMEOUT: {
			/*
			 * 绑定服务超时, 重新检查状态
			 */
			if (container.state == WatchItemState.SERVICE_BINDING) {
				// As with the launch timeout, the same item is retried at once, now every 2
				// seconds.
				container.state = WatchItemState.SERVICE_UNBOUND;
				handler.sendEmptyMessage(MSG_CHECK_STATE);
			}
			return true;
		}

		case MSG_SERVICE_BOUND: {
			/*
			 * 服务已经绑定成功, 检查下一个组件
			 */
			handler.removeMessages(MSG_BIND_SERVICE_TIMEOUT, container);
			// Clearing the slot and checking at once moves on to the next unbound item; when none
			// is left, the check finds nothing and stops.
			currentItem = null;
			handler.sendEmptyMessage(MSG_CHECK_STATE);
			return true;
		}
		}

		return false;
	}

	private static String messageName(int what) {
		switch (what) {
		case MSG_CHECK_STATE:
			return "MSG_CHECK_STATE";
		case MSG_APP_LAUNCHED:
			return "MSG_APP_LAUNCHED";
		case MSG_LAUNCH_APP_TIMEOUT:
			return "MSG_LAUNCH_APP_TIMEOUT";
		case MSG_BIND_SERVICE_TIMEOUT:
			return "MSG_BIND_SERVICE_TIMEOUT";
		case MSG_SERVICE_BOUND:
			return "MSG_SERVICE_BOUND";
		}
		// Unknown codes are logged as their number.
		return String.valueOf(what);
	}
}
