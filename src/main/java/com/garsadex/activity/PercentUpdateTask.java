/*
 * Runnable that rewrites the loading view's message with the migration percentage. For example, 35
 * becomes "35%" placed into the progress format string.
 */
package com.garsadex.activity;

import com.garsadex.ssl.vpn.common.UiStrings;

class PercentUpdateTask implements Runnable {
    final ProgressTimerTask owner;

    PercentUpdateTask(ProgressTimerTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.util.loadingView.setMessage(String.format(UiStrings.resources.progressFormat, owner.util.migrationProgress + "%"));
    }
}
