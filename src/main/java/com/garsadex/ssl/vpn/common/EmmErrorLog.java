package com.garsadex.ssl.vpn.common;

import com.garsadex.bugreport.easyapp.logger.Log;

/**
 * Writes the numbered EMM events (login, lock, session...) to the SDK log.
 */
public class EmmErrorLog {

	private static final String TAG = "EmmErrorLog";

	public static void logEmmError(int code, String message) {
		Log.info(TAG, "[" + code + "] " + message);
	}

	public static void report(int code, String message) {
		logEmmError(code, message);
	}
}
