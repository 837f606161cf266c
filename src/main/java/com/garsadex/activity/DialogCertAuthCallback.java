package com.garsadex.activity;

import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthManager;

/**
 * Auth callback used by {@link CertManageDialog} to handle the result of a
 * login with the chosen certificate.
 */
class DialogCertAuthCallback extends AuthCallback {
    /** Enclosing cert-management dialog. */
    final CertManageDialog owner;

    /**
     * @param owner enclosing cert-management dialog
     */
    DialogCertAuthCallback(CertManageDialog owner) {
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onAuthSuccess(int result, String message, AuthManager manager) {
        this.owner.activity.dismissProgress();
        this.owner.dismissAndUnregister();

        // not consumed: the login screen hears of the success and ends the login
        return false;
    }

    /**
     * Same body as onAuthSuccess; AuthListener has a single success event, so only
     * onAuthSuccess is called.
     */
    public boolean onLoginSuccess(AuthManager manager) {
        this.owner.activity.dismissProgress();
        this.owner.dismissAndUnregister();

        // not consumed: the login screen hears of the success and ends the login
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onAuthFailed(int result, String data, AuthManager manager) {
        this.owner.dismissAndUnregister();

        return false;
    }
}
