/*
 * On each return to the foreground, asks the manager to observe again, but only in dynamic-policy
 * mode.
 */
package com.garsadex.sec.policyupdate;

import com.garsadex.activitylock.ForegroundListener;

class ForegroundPolicyListener implements ForegroundListener {
    final EMMPolicyUpdateManager manager;

    ForegroundPolicyListener(EMMPolicyUpdateManager manager){
        this.manager =manager;
    }

    @Override
    public void onForeground() {
        if (manager.needUseDynamicPolicy()) {
            manager.observer();
        }
    }

    @Override
    public void onBackground() {
    }
}
