/*
 * Runnable, posted once migration ends, that shows the restart title and message through
 * showUpdateSettings with RetryClickListener on its button.
 */
package com.garsadex.activity;

import com.garsadex.ssl.vpn.common.UiStrings;

class ShowRetryDialogTask implements Runnable {
    final DelayedMigrationTask parent;

    ShowRetryDialogTask(DelayedMigrationTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.util.showUpdateSettings(UiStrings.resources.restartTitle, UiStrings.resources.restartMessage, new RetryClickListener(this));
    }
}
