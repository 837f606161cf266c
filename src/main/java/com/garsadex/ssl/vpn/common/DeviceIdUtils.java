/*
 * Resolves a device identifier string, trying the telephony device ID first, then the Android ID,
 * and finally a fixed default, so a call that returns never returns null.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device Id Utils for get Android device id
 * 
 */
public class DeviceIdUtils {
    /**
     * Returned when no context is given or no identifier can be read.
     */
    private static final String defaultDeviceId = "CBA12345";

    public static String getDeviceId(Context context) {
        if (context == null) {
            return defaultDeviceId;
        }

        // Any exception here, such as a SecurityException when the phone-state permission is
        // missing, is swallowed and falls through to the Android ID.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String strId = telephonyManager.getDeviceId();
            if (strId != null) {
                return strId;
            }
        } catch (Exception e) {
            // if exception thrown or returned is null, just use android id
        }
        return getAndroidId(context);
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return defaultDeviceId;
        }

        // getString yields null when the setting is absent, and that case maps to the default.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (null == androidId) {
            androidId = defaultDeviceId;
        }
        return androidId;
    }
}
