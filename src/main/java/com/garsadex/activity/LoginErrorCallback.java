package com.garsadex.activity;

import android.content.Intent;

import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.ssl.vpn.common.LocaleResources;

/**
 * Callback for the password policy prompt: the positive action opens the
 * password-modification dialog or the password policy activity, the
 * negative action logs out.
 */
class LoginErrorCallback implements ActionCallback {
    /** Enclosing login activity. */
    final BaseAuthActivity owner;

    /** Activity used to build the follow-up screen. */
    final BaseAuthActivity activity;

    /** Error text containing the password policy information. */
    final String message;

    /**
     * @param owner    enclosing activity
     * @param activity activity used for the follow-up screen
     * @param message  error text with password policy information
     */
    LoginErrorCallback(BaseAuthActivity owner, BaseAuthActivity activity,
            String message) {
        this.owner = owner;
        this.activity = activity;
        this.message = message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPositive(int which) {
        if (DisplayUtils.isTablet(activity)) {
            new PasswordModificationDialog(activity, message).show();
        } else {
            // open password policy activity
            Intent intent = new Intent(activity,
                    PasswordPolicyActivity.class);
            intent.putExtra("PASSWORD_POLICY_ERROR_MSG", message);
            owner.startActivity(intent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNegative(int which) {
        owner.showProgress(LocaleResources.resources.PROGRESS_TITLE,
                LocaleResources.resources.LOGOUT_PROGRESS_MESSAGE);
        owner.vpnSession.vpnLogout();
    }
}
