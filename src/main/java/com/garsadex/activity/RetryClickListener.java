/*
 * Restart dialog button listener that kills and restarts the app through the EasyappUtil it
 * reaches via ShowRetryDialogTask and DelayedMigrationTask.
 */
package com.garsadex.activity;

import com.garsadex.activity.view.ButtonClickListener;

class RetryClickListener implements ButtonClickListener {
    final ShowRetryDialogTask parent;

    RetryClickListener(ShowRetryDialogTask parent) {
        this.parent = parent;
    }

    @Override
    public void onClick() {
        parent.parent.util.killAndRestart();
    }
}
