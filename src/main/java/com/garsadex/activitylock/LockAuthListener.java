package com.garsadex.activitylock;

import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthSession;

class LockAuthListener
        extends AuthCallback {
    final LockActivity lockActivity;

    LockAuthListener(LockActivity lockActivity) {
        this.lockActivity = lockActivity;
    }

    @Override
    public boolean onAuthStart(AuthSession session) {
        this.lockActivity.clearAuthState();
        this.lockActivity.authSession.removeCallback(this);
        this.lockActivity.unlockAndFinish();
        return false;
    }

    @Override
    public boolean onShareLogin(AuthSession session) {
        if (!this.lockActivity.vpnSession.vpnLogin(19)) {
            this.lockActivity.clearAuthState();
            this.lockActivity.vpnSession.resetSession();
            this.lockActivity.authSession.removeCallback(this);
            this.lockActivity.unlockAndFinish();
        }
        return true;
    }

    @Override
    public boolean onAuthFailed(int errorCode, String errorMessage, AuthSession session) {
        this.lockActivity.clearAuthState();
        this.lockActivity.resetVpnSession();
        this.lockActivity.authSession.removeCallback(this);
        this.lockActivity.unlockAndFinish();
        return true;
    }

    @Override
    public boolean onAuthSuccess(int errorCode, String errorMessage, AuthSession session) {
        if (!this.lockActivity.vpnSession.vpnLogout()) {
            this.lockActivity.clearAuthState();
            this.lockActivity.authSession.removeCallback(this);
            this.lockActivity.resetVpnSession();
            this.lockActivity.unlockAndFinish();
        }
        return true;
    }

    @Override
    public boolean onLogout(AuthSession session) {
        this.lockActivity.clearAuthState();
        this.lockActivity.authSession.removeCallback(this);
        this.lockActivity.resetVpnSession();
        this.lockActivity.unlockAndFinish();
        return true;
    }
}
