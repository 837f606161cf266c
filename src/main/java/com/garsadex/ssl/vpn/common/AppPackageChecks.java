package com.garsadex.ssl.vpn.common;

/**
 * Checks on the host app that change how the SDK treats it.
 */
public class AppPackageChecks {

	private static final String QQ_MAIL_PACKAGE = "com.tencent.androidqqmail";

	/** whether packageName is the QQ Mail app, whose daemon activity must stay allowed */
	public static boolean isQqMail(String packageName) {
		return QQ_MAIL_PACKAGE.equals(packageName);
	}

	/** whether SSO info is to be taken from aWork only; the host apps here take it from the network too */
	public static boolean isSupported() {
		return false;
	}

	/** whether SSO recording captures the view hierarchy (capture mode 2); not for the host apps here */
	public static boolean isSpecialMode() {
		return false;
	}
}
