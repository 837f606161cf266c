package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Drops the web cookies of the logged-in user.
 */
public class CookieHelper {

	public static void clearCookies(Context context) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookies(null);
		cookieManager.flush();
	}
}
