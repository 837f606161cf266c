/*
 * Contract for an authenticator with start/stop, a change listener, and device IDs stored and read
 * by DeviceIdType.
 */
package com.garsadex.ssl.vpn.common;

public interface DeviceAuthenticator {
    public void start();
    public void stop();

    public void setListener(AuthenticatorListener listener);

    public String getDeviceId(DeviceIdType idtype);

    public void setDeviceId(DeviceIdType idtype, String id);
}
