/*
 * Listens to AuthManager for the NextPass login step on behalf of NextPassAuthActivity. Success
 * and session close both clear the progress dialog and close the activity, and return false so
 * other listeners still see the event. Failures are classified and consumed here: one class gets a
 * single random code prompt, another is logged and reported, and a password class goes to the
 * password error display.
 */
package com.garsadex.activity;

import android.content.Intent;

import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.EmmErrorLog;
import com.garsadex.ssl.vpn.common.UiStrings;

class NextPassAuthCallback extends AuthCallback {
    final NextPassAuthActivity activity;

    NextPassAuthCallback(NextPassAuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onAuthSuccess(int errCode, String errMsg, AuthManager src) {
        activity.dismissProgress();
        activity.onCancel();
        // not consumed: the login screen hears of the success and ends the login
        return false;
    }

    // Same body as onAuthSuccess; AuthListener has a single success event, so only onAuthSuccess is called.
    public boolean onAuthCompleted(AuthManager src) {
        activity.dismissProgress();
        activity.onCancel();
        // not consumed: the login screen hears of the success and ends the login
        return false;
    }

    @Override
    public boolean onAuthFailed(int errCode, String errMsg, AuthManager src) {
        activity.dismissProgress();

        // classifyError maps the server message to a case. Case 2 gets one chance at a random
        // code. Case 1, and a repeat of case 2, are logged as error 6911 and shown. Case 4 shows a
        // password error, and any other case shows the VPN client's last error text.
        switch (activity.classifyError(errMsg)) {
        default:
            activity.showAlert(0, UiStrings.resources.authFailedTitle, activity.vpnSession.vpnGeterr(), null);
            break;
        case 2:
            // useRandCode records that a random code was already asked for, so a second case 2
            // failure is handled like case 1.
            if (!activity.useRandCode) {
                activity.useRandCode = true;

                Intent intent = new Intent(activity, RandCodeActivity.class);
                // Request code 2 lets the activity match RandCodeActivity's result, which carries
                // the entered code under the key randcode.
                activity.startActivityForResult(intent, 2);

            } else {
                activity.useRandCode = true;
                EmmErrorLog.logEmmError(6911, "evil login detected");
                activity.showAlert(0, UiStrings.resources.authFailedTitle, activity.vpnSession.vpnGeterr(), null);
            }
            break;
        case 1:
            activity.useRandCode = true;
            EmmErrorLog.logEmmError(6911, "evil login detected");
            activity.showAlert(0, UiStrings.resources.authFailedTitle, activity.vpnSession.vpnGeterr(), null);
            break;
        case 4:
            activity.showPasswordError(errMsg);
            break;
        }
        
        // Returning true marks the failure as handled here.
        return true;
    }

    @Override
    public boolean onSessionClosed(AuthManager src) {
        // A closed session ends this step the same way as a success.
        activity.dismissProgress();
        activity.onCancel();
        return false;
    }
}
