/*
 * Auth callback for LockActivity's flow, which runs from init to VPN login, then auth, then VPN
 * logout. Every failure, and the end of logout, dismisses progress, unregisters this callback and
 * calls unlockAndFinish. A successful step leaves the callback registered so the next event
 * reaches it.
 */
package com.garsadex.activitylock;

import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthManager;

class LockAuthListener
        extends AuthCallback {
    final LockActivity lockActivity;

    LockAuthListener(LockActivity lockActivity) {
        this.lockActivity = lockActivity;
    }

    @Override
    public boolean onInitFailed(AuthManager session) {
        this.lockActivity.dismissProgress();
        this.lockActivity.authManager.removeListener(this);
        this.lockActivity.unlockAndFinish();
        // Unlike the other handlers, this one returns false.
        return false;
    }

    @Override
    public boolean onInitSuccess(AuthManager session) {
        // When vpnLogin reports false, the flow ends here rather than waiting for an auth result.
        if (!this.lockActivity.vpnSession.vpnLogin(19)) {
            this.lockActivity.dismissProgress();
            this.lockActivity.vpnSession.clearAuthInfo();
            this.lockActivity.authManager.removeListener(this);
            this.lockActivity.unlockAndFinish();
        }
        return true;
    }

    @Override
    public boolean onAuthFailed(int errorCode, String errorMessage, AuthManager session) {
        this.lockActivity.dismissProgress();
        this.lockActivity.resetVpnSession();
        this.lockActivity.authManager.removeListener(this);
        this.lockActivity.unlockAndFinish();
        return true;
    }

    @Override
    public boolean onAuthSuccess(int errorCode, String errorMessage, AuthManager session) {
        // After successful auth the session is logged out. A false result ends the flow here;
        // otherwise onLogoutFinished completes it.
        if (!this.lockActivity.vpnSession.vpnLogout()) {
            this.lockActivity.dismissProgress();
            this.lockActivity.authManager.removeListener(this);
            this.lockActivity.resetVpnSession();
            this.lockActivity.unlockAndFinish();
        }
        return true;
    }

    @Override
    public boolean onLogoutFinished(AuthManager session) {
        this.lockActivity.dismissProgress();
        this.lockActivity.authManager.removeListener(this);
        this.lockActivity.resetVpnSession();
        this.lockActivity.unlockAndFinish();
        return true;
    }
}
