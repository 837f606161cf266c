package com.garsadex.activity;

import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.LocaleResources;

/**
 * Auth callback registered by {@link CertManageActivity} that handles the
 * results of a login.
 */
class ActivityCertAuthCallback extends AuthCallback {
    /** Enclosing cert-management activity. */
    final CertManageActivity activity;

    /**
     * @param activity enclosing cert-management activity
     */
    ActivityCertAuthCallback(CertManageActivity activity) {
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onAuthSuccess(int result, String message, AuthManager manager) {
        this.activity.dismissProgress();
        this.activity.finish();

        // not consumed: the login screen hears of the success and ends the login
        return false;
    }

    /**
     * Same body as onAuthSuccess; AuthListener has a single success event, so only
     * onAuthSuccess is called.
     */
    public boolean onLoginSuccess(AuthManager manager) {
        this.activity.dismissProgress();
        this.activity.finish();

        // not consumed: the login screen hears of the success and ends the login
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onAuthFailed(int result, String reason, AuthManager manager) {
        this.activity.dismissProgress();

        int errorCode = this.activity.classifyError(reason);
        if (errorCode != 4) {
            this.activity.showAlert(0,
                    LocaleResources.resources.ERROR,
                    this.activity.vpnSession.vpnGeterr(), null);
        } else {
            this.activity.showPasswordError(reason);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSessionClosed(AuthManager manager) {
        this.activity.dismissProgress();
        this.activity.finish();

        return false;
    }
}
