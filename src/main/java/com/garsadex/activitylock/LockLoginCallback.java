/*
 * Auth callback for LockActivity that handles only logout completion, calling logoutAndShowReason;
 * other events keep AuthCallback's behaviour.
 */
package com.garsadex.activitylock;

import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthManager;

class LockLoginCallback extends AuthCallback {
    final LockActivity lockActivity;

    LockLoginCallback(LockActivity lockActivity){
        this.lockActivity = lockActivity;
    }

    @Override
    public boolean onLogoutFinished(AuthManager session) {
        this.lockActivity.logoutAndShowReason();
        return true;
    }
}
