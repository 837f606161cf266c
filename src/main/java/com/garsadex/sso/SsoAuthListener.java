/*
 * Listens to an auth manager on behalf of the monitor. The init, auth and error callbacks only
 * log, or do nothing, and return false. A finished logout or a closed session unregisters this
 * listener, dismisses the monitor's progress display, opens the record activity and returns true.
 */
package com.garsadex.sso;

import com.garsadex.auth.AuthListener;
import com.garsadex.auth.AuthManager;
import com.garsadex.bugreport.easyapp.logger.Log;

// 认证监听器
class SsoAuthListener implements AuthListener {

    final SsoMonitor monitor;
    /**
     * The manager this listener was added to; the two ending callbacks remove the listener from
     * it.
     */
    final AuthManager authSession;

    SsoAuthListener(SsoMonitor monitor,
            AuthManager authSession) {
        this.monitor = monitor;
        this.authSession = authSession;
    }

    @Override
    public boolean onInitFailed(AuthManager authSession) {
        Log.info("SSOMonitor", ".");
        return false;
    }

    @Override
    public boolean onInitSuccess(AuthManager authSession) {
        Log.info("SSOMonitor", ".");
        return false;
    }

    @Override
    public boolean onAuthFailed(int exception, String errMsg,
            AuthManager authSession) {
        Log.info("SSOMonitor", ".");
        return false;
    }

    @Override
    public boolean onAuthSuccess(int exception, String errMsg,
            AuthManager authSession) {
        Log.info("SSOMonitor", ".");
        return false;
    }

    @Override
    public boolean onLogoutFinished(AuthManager authSession) {
        Log.info("SSOMonitor", ".");
        // Removes the listener from the manager given to the constructor rather than from the
        // callback's own argument, so later callbacks from that manager no longer reach it.
        this.authSession.removeListener(this);
        this.monitor.dismissProgress();
        this.monitor.openRecordActivity();
        return true;
    }

    @Override
    public boolean onSessionClosed(AuthManager authSession) {
        Log.info("SSOMonitor", ".");
        this.authSession.removeListener(this);
        this.monitor.dismissProgress();
        this.monitor.openRecordActivity();
        return true;
    }

    @Override
    public boolean onError(int size) {
        return false;
    }
}
