/*
 * Reselects the VPN line whenever the network reconnects, and applies the chosen server. A
 * connected change starts LineSelectManager for the configured address, with this object as the
 * callback. A successful result is parsed into host and port. saveSelectInfo then records the
 * session file path and address in ValueStore, and updateVpnInfo passes the numeric IPv4 and port
 * to native code. init must run first, since saveSelectInfo uses the stored context.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.safeapp.GarsadexAuthForward;
import com.garsadex.vpn.client.service.line.LineCacheManager;
import com.garsadex.vpn.client.service.line.LineSelectManager;
import com.garsadex.vpn.client.service.line.LineSelectResult;
import com.garsadex.vpn.client.service.line.SelectLineCallback;
import com.garsadex.vpn.client.service.line.TaskType;
import com.garsadex.vpn.client.service.netmonitor.NetworkChangeListener;
import com.garsadex.vpn.client.service.netmonitor.NetworkMonitor;

import java.io.File;

public class LineSelectionModel implements SelectLineCallback,
		NetworkChangeListener {

	private static final String TAG = "LineSelectionModel";
	private Context mContext;
	/**
	 * Makes register and unregister idempotent, so the listener is added or removed at most once
	 * through this model.
	 */
	private boolean mRegistered = false;

	static {
		System.loadLibrary("sauth_forward");
	}

	public static final LineSelectionModel getInstance() {
		return LineSelectionModelHolder.instance;
	}

	public void init(Context context) {
		// Must run before saveSelectInfo, which reads mContext for the signing key hash.
		mContext = context;
		LineCacheManager.getInstance().initialize(context);
	}

	public void registerNetworkMonitor() {
		if (!mRegistered) {
			NetworkMonitor.getInstance().registerListener(this);
			mRegistered = true;
		}
	}

	public void unRegisterNetworkMonitor() {
		if (mRegistered) {
			NetworkMonitor.getInstance().unregisterListener(this);
			mRegistered = false;
		}
	}

	@Override
	public void onNetworkChanged(NetworkInfo networkInfo, boolean isWifiDisconnected) {
		// Changes that are not in a connected state are ignored.
		if (networkInfo.isConnected()) {
			Log.info(TAG, "Network has Changed!");
			SafeConfig safeConfig = SafeConfigManager.getInstance()
					.getConfig();
			LineSelectManager.getInstance().startSelection(
					safeConfig.vpnAddress, TaskType.NETWORK_CHANGE, this,
					null);
		}
	}

	@Override
	public void onSelectLineSuccess(LineSelectResult lineSelectResult) {
		// Addresses shorter than 8 characters are rejected because the first eight characters are
		// cut off below, and substring(8) would otherwise throw.
		if (lineSelectResult == null
				|| TextUtils.isEmpty(lineSelectResult.selectUrl)
				|| TextUtils.isEmpty(lineSelectResult.vpnAddress)
				|| lineSelectResult.vpnAddress.length() < 8) {
			Log.info(TAG, "select line success,but the addr is empty");
			return;
		}
		Log.info(TAG, "Select Line Success. " + lineSelectResult.toString());
		String vpnAddr = lineSelectResult.vpnAddress.substring(8).trim();
		if (TextUtils.isEmpty(vpnAddr)) {
			return;
		}

		int port = -1;
		String[] parts = vpnAddr.split(":");
		if (parts.length > 1) {
			// A non-numeric port throws NumberFormatException out of this callback.
			port = Integer.parseInt(parts[1]);
		}
		port = port < 0 ? 443 : port;
		saveSelectInfo(parts[0], port);
		long address = VpnCommonUtils.ipv4ToLong(parts[0]);
		updateVpnInfo(address, port);
	}

	@Override
	public void onSelectLineFailed(int errorCode) {
		Log.warn(TAG, "Select Line Failed. Code is " + errorCode);
	}

	public void saveSelectInfo(String host, int port) {
		// The session file name depends on both the host:port address and the app signing key
		// hash.
		String addr = VersionUtils.buildAddress(host, port);
		String signature = SignatureUtils.getSignatureKeyHash(mContext);
		String fileName = GarsadexAuthForward.generateFileName(addr, signature);
		ValueStore store = ValueStore.getInstance();
		String dir = (String) store.getOrDefault("Settings_SharedDir", null);
		// When Settings_SharedDir is absent, dir is null and File(null, name) is just fileName, a
		// relative path.
		File sf = new File(dir, fileName);
		store.put("Settings_SessionFile", sf.getAbsolutePath());
		store.put("Settings_SelectedVpnAddr", host);
		store.put("Settings_SelectedVpnPort", Integer.valueOf(port));
		// Existence is only logged; the stored values are the same either way.
		if (sf.exists()) {
			EmmErrorLog.logEmmError(6930, "session file exist");
		} else {
			EmmErrorLog.logEmmError(6929, "session file not exist");
		}
	}

	protected native int updateVpnInfo(long address, int vpnPort);
}
