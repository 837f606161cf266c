package com.garsadex.activitylock;

import com.garsadex.auth.AuthSession;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.VpnListener;
import com.garsadex.ssl.vpn.VpnSession;
import com.garsadex.ssl.vpn.common.EmmErrorLog;

public class ReloginListener implements VpnListener {
    private AuthSession authSession = null;
    private VpnSession vpnSession = null;

    @Override
    public void onRelogin() {
        ReloginAuthCallback callback;

        Log.info("EasyApp.ReloginListener", "onRequestRelogin()");
        this.authSession = AuthSession.getInstance();
        this.vpnSession = this.authSession.getVpnSession();
        callback = new ReloginAuthCallback(this.authSession);
        this.authSession.addCallback(callback);

        EmmErrorLog.logEmmError(6921, "session invalid, logout");
        if (!this.vpnSession.vpnLogout()) {
            Log.error("EasyApp.ReloginListener", "invoke logout method failed.");
            this.vpnSession.clearLoginState();
            this.authSession.removeCallback(callback);
            callback.scheduleRelogin(100);
        }
    }
}
