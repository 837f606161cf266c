/*
 * Implements DeviceAuthenticator with no effect: every call does nothing, and getDeviceId always
 * returns null.
 */
package com.garsadex.ssl.vpn.common;

public class NullStorage implements DeviceAuthenticator {
	@Override
	public void start() {

	}

	@Override
	public String getDeviceId(DeviceIdType type) {
		return null;
	}

	@Override
	public void setDeviceId(DeviceIdType type, String id) {

	}

	@Override
	public void stop() {

	}

	@Override
	public void setListener(AuthenticatorListener listener) {

	}
}
