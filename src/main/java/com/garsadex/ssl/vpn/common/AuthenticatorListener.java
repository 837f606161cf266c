/*
 * Callback notified with the DeviceAuthenticator whose state has changed.
 */
package com.garsadex.ssl.vpn.common;

public interface AuthenticatorListener {
    public void onAuthenticatorChanged(DeviceAuthenticator auth);
}
