/*
 * Keeps one target package running and bound by driving a state machine on a main-thread Handler.
 * Checks, launch and bind timeouts, the started broadcast and connection callbacks all arrive as
 * messages, so the shared fields change on one thread. A check binds at once when a service is
 * reported available; otherwise it launches the target and waits for its started broadcast. Each
 * step arms a timeout that puts the state back to SERVICE_UNBOUND and checks again. requestCheck
 * does nothing until start has run.
 */
package com.garsadex.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.activitylock.ForegroundTracker;
import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.VpnComponentType;
import com.garsadex.ssl.vpn.common.VersionUtils;

import java.util.List;
import java.util.Locale;

public final class AWorkWatcher implements Handler.Callback {

	static final String TAG = "AWorkWatcher";

	static final String ACTION_AWORK_STARTED = "com.garsadex.action.ACTION_AWORK_STARTED";
	private static final String ACTION_PULL_AWORK = "com.garsadex.action.ACTION_PULL_AWORK";

	/**
	 * Message codes; AWorkConnection and AWorkStartedReceiver post some of these to the shared
	 * handler.
	 */
	static final int MSG_CHECK_STATE          = 1;
	static final int MSG_LAUNCH_APP_TIMEOUT   = 2;
	static final int MSG_APP_LAUNCHED         = 3;
	static final int MSG_BIND_SERVICE_TIMEOUT = 4;
	static final int MSG_SERVICE_BOUND        = 5;

	private final Context context;
	final Handler         handler;

	/** 是否启动监听 */
	private boolean started = false;

	/** 标识客户端是否安装 */
	boolean installed = false;

	/** 标识客户端启动完成的广播接收器是否已经注册 */
	private boolean receiverRegistered = false;

	/** 尝试再次拉起aWork的次数 */
	int retryCount = 0;

	/** 立即停止触发自动登录 */
	boolean		 suppressSilentLogin = false;

	/** 客户端的状态 */
	AWorkState state        = AWorkState.SERVICE_UNBOUND;

	/** aWork service的连接回调 */
	private final ServiceConnection connection = new AWorkConnection(this);
	private final BroadcastReceiver startedReceiver = new AWorkPackageReceiver(this);
	private final BroadcastReceiver workStartedReceiver = new AWorkStartedReceiver(this);

	String targetPackage;

	public AWorkWatcher(Context context) {
		this.context = context;
		// Main looper, so handleMessage runs on the same thread as the receiver and
		// service-connection callbacks that also touch these fields.
		handler = new Handler(Looper.getMainLooper(), this);
	}

	public void start(String target) {
		Log.info(TAG, "init " + target);
		// A second call, or an empty target, is ignored; nothing here resets started, so the first
		// target stays.
		if (started || TextUtils.isEmpty(target)) {
			return;
		}
		started = true;
		targetPackage = target;

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		context.registerReceiver(startedReceiver, filter);

		// Assumed installed until the check loop gives up after ten failed bindability checks.
		installed = true;
		suppressSilentLogin = false;
		registerStartedReceiver();
		handler.sendEmptyMessageDelayed(MSG_CHECK_STATE, 500);
	}

	public void requestCheck() {
		if (!started) {
			return;
		}

		handler.sendEmptyMessage(MSG_CHECK_STATE);
	}

	/**
	 * The auto logon won't be triggered next time {@link AWorkConnection#onServiceConnected}.
	 */
	public void suppressSilentLogin() {
		suppressSilentLogin = true;
	}

	/**
	 * 注册启动结束广播接收器
	 */
	final void registerStartedReceiver() {
		if (receiverRegistered) {
			return;
		}
		receiverRegistered = true;
		IntentFilter filter = new IntentFilter(ACTION_AWORK_STARTED);
		context.registerReceiver(workStartedReceiver, filter);
	}

	/** Unregisters the receiver of {@link #ACTION_AWORK_STARTED}. */
	final void unregisterStartedReceiver() {
		if (!receiverRegistered) {
			return;
		}
		receiverRegistered = false;
		try {
			context.unregisterReceiver(workStartedReceiver);
		} catch (Exception ignore) {
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.info(TAG, messageName(msg.what) + ": state=%s, installed=%s, background=%s", state,
				installed, ForegroundTracker.get().isInBackground());

		switch (msg.what) {
		/*
		 * 确保客户端处于后台，并处于运行状态
		 */
		case MSG_CHECK_STATE: {
			// Only acts from SERVICE_UNBOUND, so a check that arrives while launching, binding or
			// bound leaves the step in progress and its timeout alone.
			if (state != AWorkState.SERVICE_UNBOUND || !installed) {
				return true;
			}

			// Nothing is rescheduled in background; work resumes only when another check message
			// arrives, such as one from requestCheck or a disconnect.
			if (ForegroundTracker.get().isInBackground()) {
				return true;
			}

			// retryCount starts at 0 and is reset only after a passing check; failures 1 to 9 each
			// retry in 3 seconds, and the tenth clears installed and stops listening for the
			// started broadcast.
			if (!isBindable()) {
				// the package is missing or does not support binding
				Log.info(TAG, "aWork is not bindable");
				// try the next time
				if (++retryCount < 10) {
					handler.sendEmptyMessageDelayed(MSG_CHECK_STATE, 3000);
				} else {
					installed = false;
					unregisterStartedReceiver();
				}
				return true;
			}
			retryCount = 0;

			// An available service is bound straight away with a 5-second timeout; otherwise the
			// target is launched with a 3-second timeout, and binding waits for MSG_APP_LAUNCHED.
			if (!isServiceAvailable()) {
				state = AWorkState.APP_LAUNCHING;
				// The timeout is armed before launching, so it still fires when launchAWork fails
				// and only logs.
				handler.sendEmptyMessageDelayed(MSG_LAUNCH_APP_TIMEOUT, 3000);
				launchAWork();
			} else {
				state = AWorkState.SERVICE_BINDING;
				handler.sendEmptyMessageDelayed(MSG_BIND_SERVICE_TIMEOUT, 5000);
				bindAWork();
			}
			return true;
		}

		/*
		 * 拉起aWork超时, 重新检查状态
		 */
		case MSG_LAUNCH_APP_TIMEOUT: {
			// The state guard ignores a timeout that arrives after the state has already moved on.
			if (state == AWorkState.APP_LAUNCHING) {
				state = AWorkState.SERVICE_UNBOUND;
				handler.sendEmptyMessage(MSG_CHECK_STATE);
			}
			return true;
		}

		/*
		 * aWork已拉起, 触发服务的绑定
		 */
		case MSG_APP_LAUNCHED: {
			if (state == AWorkState.APP_LAUNCHING) {
				state = AWorkState.SERVICE_BINDING;
				// Cancels the launch timeout so it cannot reset the state during binding.
				handler.removeMessages(MSG_LAUNCH_APP_TIMEOUT);
				handler.sendEmptyMessageDelayed(MSG_BIND_SERVICE_TIMEOUT, 5000);
				bindAWork();
			}
			return true;
		}

		/*
		 * 绑定服务超时, 触发拉起aWork
		 */
		case MSG_BIND_SERVICE_TIMEOUT: {
			if (state == AWorkState.SERVICE_BINDING) {
				state = AWorkState.SERVICE_UNBOUND;
				handler.sendEmptyMessage(MSG_CHECK_STATE);
			}
			return true;
		}

		/*
		 * 服务已经绑定成功
		 */
		case MSG_SERVICE_BOUND: {
			// AWorkConnection has already set SERVICE_BOUND; this only cancels the pending bind
			// timeout.
			handler.removeMessages(MSG_BIND_SERVICE_TIMEOUT);
			return true;
		}
		}

		return false;
	}

	private void launchAWork() {
		try {
			Intent intent = new Intent(ACTION_PULL_AWORK);
			intent.setPackage(targetPackage);
			// Devices whose lowercase manufacturer contains the checked name get a service start;
			// others get an activity start, which needs FLAG_ACTIVITY_NEW_TASK from a non-activity
			// context.
			if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("xiaomi")) {
				context.startService(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ForegroundTracker.get().setSuppressCount(1);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Log.error(TAG, "launchAWork failed", e);
		}
	}

	private void bindAWork() {
		try {
			// Drops any earlier binding first; unbindService throws when the connection is not
			// registered, and that is swallowed.
			context.unbindService(connection);
		} catch (Exception ignore) {
		}

		Intent intent = new Intent(ACTION_PULL_AWORK);
		intent.setPackage(targetPackage);
		Intent eIntent = VersionUtils.toExplicitIntent(context, intent, VpnComponentType.SERVICE);
		try {
			// BIND_AUTO_CREATE creates the service if it is not running; a failure is only logged,
			// and the bind timeout then resets the state.
			context.bindService(eIntent, connection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.error(TAG, "bindAWork failed", e);
		}
	}

	private boolean isBindable() {
		return findBindablePackage(targetPackage) != null;
	}

	/**
	 * @return package name of the app which supports binding, {@code null} if
	 * none.
	 */
	private String findBindablePackage(String... names) {
		// The query intent has no package, so every activity handling the action is returned and
		// then filtered against names.
		Intent qIntent = new Intent(ACTION_PULL_AWORK);

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> info = pm.queryIntentActivities(qIntent,
				PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA);

		for (ResolveInfo ri : info) {
			for (String name : names) {
				// Bundle.getBoolean gives false for a missing key, so a package matches only if
				// its handler declares support_bind as true; with names = {targetPackage}, the
				// result is the target or null.
				if (name.equals(ri.activityInfo.packageName) && ri.activityInfo.metaData != null &&
						ri.activityInfo.metaData.getBoolean("support_bind")) {
					return name;
				}
			}
		}
		return null;
	}

	private boolean isServiceAvailable() {
		// A non-null result from WorkConfig counts as the service being available, which lets the
		// check bind without launching first.
		return WorkConfig.getInstance().queryAllVpnUrl() != null;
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
