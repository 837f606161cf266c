/*
 * Keeps device ids in SharedPreferences through SharedPrefsUtils, with one fixed key per
 * DeviceIdType. start, stop and setListener do nothing. SharedPrefsUtils.init must have run first.
 */
package com.garsadex.ssl.vpn.common;

public class PrivateStorage implements DeviceAuthenticator {

	@Override public void start() { }

	@Override
	public String getDeviceId(DeviceIdType type) {
		String key = keyFor(type);
		// Returns "" when the key has never been written.
		return (String) SharedPrefsUtils.get(key, "");
	}

	@Override
	public void setDeviceId(DeviceIdType type, String id) {
		SharedPrefsUtils.put(keyFor(type), id);
	}

	@Override
	public void stop() { }

	@Override
	public void setListener(AuthenticatorListener listener) {

	}

	private static String keyFor(DeviceIdType type) {
		switch (type) {
			case ANDROID_ID:
				return "key.private_storage.android_id";
			case MAC_ID:
				return "key.private_storage.mac_id";
			case IMEI_ID:
				return "key.private_storage.imei_id";
			case CURRENT_TYPE:
				return "key.private_storage.current_type";
		}
		// Only reached for a type with no case above.
		throw new IllegalArgumentException("Unknown type: " + type);
	}
}
