/*
 * Handles a relogin request by registering a new ReloginAuthCallback and logging the VPN session
 * out; that callback then drives the relogin. If the logout call itself reports failure, the same
 * steps as onLogoutFinished run here directly.
 */
package com.garsadex.activitylock;

import com.garsadex.auth.AuthManager;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.ReloginDelegate;
import com.garsadex.ssl.vpn.VpnAuthenticator;
import com.garsadex.ssl.vpn.common.EmmErrorLog;

public class ReloginListener implements ReloginDelegate {
    private AuthManager authSession = null;
    private VpnAuthenticator vpnSession = null;

    @Override
    public void onRelogin() {
        ReloginAuthCallback callback;

        Log.info("EasyApp.ReloginListener", "onRequestRelogin()");
        this.authSession = AuthManager.getInstance();
        this.vpnSession = this.authSession.getVpnSession();
        callback = new ReloginAuthCallback(this.authSession);
        // Registered before vpnLogout so the logout completion reaches it.
        this.authSession.addListener(callback);

        EmmErrorLog.logEmmError(6921, "session invalid, logout");
        if (!this.vpnSession.vpnLogout()) {
            Log.error("EasyApp.ReloginListener", "invoke logout method failed.");
            this.vpnSession.markLoggedOut();
            this.authSession.removeListener(callback);
            callback.scheduleRelogin(100);
        }
    }
}
