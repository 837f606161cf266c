/*
 * Action callback whose positive choice wipes the lock configuration, login state and session file
 * before switching user; the negative choice does nothing.
 */
package com.garsadex.activitylock;

import com.garsadex.activity.ActionCallback;
import com.garsadex.auth.SessionManager;
import com.garsadex.ssl.vpn.common.EmmErrorLog;
import com.garsadex.ssl.vpn.common.SessionUtils;

class PatternCleanCallback
        implements ActionCallback {
    final LockActivity lockActivity;

    PatternCleanCallback(LockActivity lockActivity) {
        this.lockActivity = lockActivity;
    }

    @Override
    public void onPositive(int which) {
        EmmErrorLog.logEmmError(6919, "start cleaning pattern password...");
        // clear changes only memory; saveConfig then writes the empty LockConfig so the wipe
        // persists.
        this.lockActivity.lockStore.clear();
        this.lockActivity.lockStore.saveConfig();
        SessionUtils.clearLoginState(this.lockActivity);
        SessionManager.deleteSessionFile();
        this.lockActivity.switchUser();
    }

    @Override
    public void onNegative(int which) {

    }
}
