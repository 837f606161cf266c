/*
 * Relays foreground-state changes to the monitor: moving to the background triggers refreshItems,
 * and returning to the foreground does nothing.
 */
package com.garsadex.sso;

import com.garsadex.activitylock.ForegroundListener;

class SsoActivityLockListener implements ForegroundListener {

    final SsoMonitor monitor;

    SsoActivityLockListener(SsoMonitor monitor) {
        this.monitor = monitor;
    }

    // 切换为后台
    @Override
    public void onBackground() {
        this.monitor.refreshItems();
    }

    @Override
    public void onForeground() {
    }
}
