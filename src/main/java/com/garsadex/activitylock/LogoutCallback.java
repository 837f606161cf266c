/*
 * Action callback for LockActivity: the negative choice clears the saved login state and switches
 * user, and the positive choice does nothing.
 */
package com.garsadex.activitylock;

import com.garsadex.activity.ActionCallback;
import com.garsadex.ssl.vpn.common.SessionUtils;

class LogoutCallback
        implements ActionCallback {
    final LockActivity lockActivity;

    LogoutCallback(LockActivity lockActivity) {
        this.lockActivity = lockActivity;
    }

    @Override
    public void onPositive(int which) {

    }

    @Override
    public void onNegative(int which) {
        SessionUtils.clearLoginState(this.lockActivity);
        this.lockActivity.switchUser();
    }
}
