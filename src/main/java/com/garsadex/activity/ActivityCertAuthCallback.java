package com.garsadex.activity;

import com.garsadex.auth.AuthCallbackAdapter;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.LocaleResources;

/**
 * Auth callback registered by {@link CertManageActivity} that handles the
 * results of a login.
 */
class ActivityCertAuthCallback extends AuthCallbackAdapter {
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
    public boolean onAuthSuccess(AuthManager manager) {
        this.activity.hideProgressDialog();
        activity.vpnClient.finishLogin();
        this.activity.close();

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onLoginSuccess(AuthManager manager) {
        this.activity.hideProgressDialog();
        activity.vpnClient.finishLogin();
        this.activity.close();

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onAuthFailed(int result, String reason, AuthManager manager) {
        this.activity.hideProgressDialog();

        int errorCode = this.activity.getErrorCode(reason);
        if (errorCode != 4) {
            this.activity.showMessageDialog(0,
                    LocaleResources.resources.ERROR,
                    this.activity.vpnClient.vpnGeterr(), null);
        } else {
            this.activity.promptChangePassword(reason);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onLoginFailed(int result, String data, AuthManager manager) {
        this.activity.hideProgressDialog();
        this.activity.close();

        return false;
    }
}
