/*
 * Holds process-wide SSO settings in a static key-value map. init should run before other classes
 * read the map. It copies the app id and the SSO switch from the safe config, stores a platform
 * value and a back image chosen by tablet or phone, records a config directory under the app's
 * files dir and sets version 1. Only then is the class marked initialized.
 */
package com.garsadex.sso;

import android.content.Context;

import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;

import java.io.File;
import java.util.HashMap;

public final class SsoConfig {

	/**
	 * Not synchronized, and shared by every caller through the static accessors.
	 */
	private static HashMap<String, Object> values = new HashMap<String, Object>();
	private static boolean initialized = false;
	private static boolean ssoEnabled = false;

	public static void init(Context context) {
		SafeConfig safeConfig = SafeConfigManager.getInstance().getConfig();
		Log.info("SSOConfig", "appid:" + safeConfig.appId);
		if (safeConfig.ssoEnabled) {
			ssoEnabled = true;
		} else {
			ssoEnabled = false;

		}
		Log.info("SSOConfig", "sso enable:"+ ssoEnabled);

		SsoConfig.putValue("app_id", safeConfig.appId);
		if (DisplayUtils.isTablet(context)) {
			SsoConfig.putValue("platform", "");
		} else {
			SsoConfig.putValue("platform", "phone");
		}

		if (DisplayUtils.isTablet(context)) {
			SsoConfig.putValue("back_image", safeConfig.tabletBackImage);
		} else {
			SsoConfig.putValue("back_image", safeConfig.phoneBackImage);
		}

		// Only the path is recorded; nothing here creates the directory.
		File dir = new File(context.getFilesDir(), ".easyapp_sso");
		SsoConfig.putValue("config_dir", dir.getAbsolutePath());
		SsoConfig.putVersion(1);

		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean isSsoEnabled() {

		return ssoEnabled;
	}

	public static void putValue(String key, String value) {
		values.put(key, value);
	}

	/**
	 * Missing keys and non-String values both read back as an empty string.
	 */
	public static String getValue(String key) {
		Object obj = values.get(key);
		if (obj == null || !(obj instanceof String)) {
			return "";
		}

		return (String) obj;
	}

	public static void setRecordUrl(String recordUrl) {
		SsoConfig.putValue("record_url", recordUrl);
	}

	public static void setRandCode(String randCode) {
		SsoConfig.putValue("rand_code", randCode);
	}

	public static void putVersion(int version) {
		SsoConfig.values.put("version", Integer.valueOf(version));
	}

	/**
	 * Reads as 1 until putVersion stores a value.
	 */
	public static int getVersion() {
		Object obj = SsoConfig.values.get("version");
		if (obj == null) {
			return 1;
		}

		return ((Integer) obj).intValue();
	}
}
