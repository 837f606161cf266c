package com.garsadex.activity;

import android.content.Intent;

import com.garsadex.auth.AuthCallbackAdapter;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.EmmErrorLog;
import com.garsadex.ssl.vpn.common.UiStrings;

class NextPassAuthCallback extends AuthCallbackAdapter {
    final NextPassAuthActivity activity;

    NextPassAuthCallback(NextPassAuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onAuthSucceeded(AuthManager src) {
        activity.dismissProgress();
        activity.vpnService.notifyAuthSuccess();
        activity.close();
        return true;
    }

    @Override
    public boolean onAuthCompleted(AuthManager src) {
        activity.dismissProgress();
        activity.vpnService.notifyAuthSuccess();
        activity.close();
        return true;
    }

    @Override
    public boolean onAuthFailed(int errCode, String errMsg, AuthManager src) {
        activity.dismissProgress();

        switch (activity.getErrorType(errMsg)) {
        default:
            activity.showAuthError(0, UiStrings.resources.authFailedTitle, activity.vpnService.vpnGeterr(), null);
            break;
        case 2:
            if (!activity.randCodeShown) {
                activity.randCodeShown = true;

                Intent intent = new Intent(activity, RandCodeActivity.class);
                activity.startActivityForResult(intent, 2);

            } else {
                activity.randCodeShown = true;
                EmmErrorLog.logEmmError(6911, "evil login detected");
                activity.showAuthError(0, UiStrings.resources.authFailedTitle, activity.vpnService.vpnGeterr(), null);
            }
            break;
        case 1:
            activity.randCodeShown = true;
            EmmErrorLog.logEmmError(6911, "evil login detected");
            activity.showAuthError(0, UiStrings.resources.authFailedTitle, activity.vpnService.vpnGeterr(), null);
            break;
        case 4:
            activity.handlePasswordExpired(errMsg);
            break;
        }
        
        return true;
    }

    @Override
    public boolean onAuthError(int errCode, String errMsg, AuthManager src) {
        activity.dismissProgress();
        activity.close();
        return false;
    }
}
