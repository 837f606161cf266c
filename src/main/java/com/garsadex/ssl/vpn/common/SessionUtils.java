package com.garsadex.ssl.vpn.common;

import android.content.Context;

/**
 * Forgets what keeps a user logged in on this device: the remembered login and the web cookies.
 */
public class SessionUtils {

	public static void clearLoginState(Context context) {
		PasswordStorage.clear(context);
		CookieHelper.clearCookies(context);
	}
}
