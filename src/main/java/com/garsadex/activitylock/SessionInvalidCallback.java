/*
 * Action callback whose negative choice logs the invalid-session event and switches user; the
 * positive choice does nothing.
 */
package com.garsadex.activitylock;

import com.garsadex.activity.ActionCallback;
import com.garsadex.ssl.vpn.common.EmmErrorLog;

class SessionInvalidCallback
        implements ActionCallback {
    final LockActivity lockActivity;

    SessionInvalidCallback(LockActivity lockActivity) {
        this.lockActivity = lockActivity;
    }

    @Override
	public void onPositive(int which) {
    	
	}

	@Override
	public void onNegative(int which) {
        EmmErrorLog.logEmmError(6921, "session invalid, logout");
        this.lockActivity.switchUser();
    }
}
