package com.garsadex.sso;

import com.garsadex.auth.AuthListener;
import com.garsadex.auth.AuthSession;
import com.garsadex.bugreport.easyapp.logger.Log;

// 认证监听器
class SsoAuthListener implements AuthListener {

    final SsoMonitor monitor;
    final AuthSession authSession;

    SsoAuthListener(SsoMonitor monitor,
            AuthSession authSession) {
        this.monitor = monitor;
        this.authSession = authSession;
    }

    @Override
    public boolean onAuthStart(AuthSession authSession) {
        Log.info("SSOMonitor", ".");
        return false;
    }

    @Override
    public boolean onAuthCancel(AuthSession authSession) {
        Log.info("SSOMonitor", ".");
        return false;
    }

    @Override
    public boolean onAuthError(int exception, String errMsg,
            AuthSession authSession) {
        Log.info("SSOMonitor", ".");
        return false;
    }

    @Override
    public boolean onAuthFailure(int exception, String errMsg,
            AuthSession authSession) {
        Log.info("SSOMonitor", ".");
        return false;
    }

    @Override
    public boolean onAuthSuccess(AuthSession authSession) {
        Log.info("SSOMonitor", ".");
        this.authSession.removeListener(this);
        this.monitor.dismissProgress();
        this.monitor.openRecordActivity();
        return true;
    }

    @Override
    public boolean onAuthComplete(AuthSession authSession) {
        Log.info("SSOMonitor", ".");
        this.authSession.removeListener(this);
        this.monitor.dismissProgress();
        this.monitor.openRecordActivity();
        return true;
    }

    @Override
    public boolean onProgress(int size) {
        return false;
    }
}
