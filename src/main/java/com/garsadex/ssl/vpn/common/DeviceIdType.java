/*
 * Kinds of device identifier used as keys in DeviceAuthenticator lookups.
 */
package com.garsadex.ssl.vpn.common;

public enum DeviceIdType {
    IMEI_ID,
    MAC_ID,
    ANDROID_ID,
    CURRENT_TYPE,
    }
