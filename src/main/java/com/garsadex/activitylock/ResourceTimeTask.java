/*
 * Timer task that polls the auth service for the latest resource access time and posts message 291
 * to ResourceTimeHandler only when that time has moved forward.
 */
package com.garsadex.activitylock;

import java.util.TimerTask;

class ResourceTimeTask
        extends TimerTask {
    final LockConfigManager configManager;
    final ResourceTimeHandler handler;
    /**
     * Starts from the saved value, so the first run posts only if the service reports a later
     * time.
     */
    private long lastAccessTime;

    ResourceTimeTask(LockConfigManager lockConfigManager, ResourceTimeHandler resourceTimeHandler) {
        lastAccessTime = Long.parseLong(lockConfigManager.get("ResourceLastAccessTime", "0"));
        configManager = lockConfigManager;
        handler = resourceTimeHandler;
    }

    @Override
    public void run() {
        long resAccessTime = this.configManager.authService.getResLastAccessTime();
        if (resAccessTime <= this.lastAccessTime) return;

        // Updated before posting, so each new time is sent only once.
        this.lastAccessTime = resAccessTime;
        int validityPeriod = (int)this.configManager.authService.getResValidityPeriod();
        this.handler.obtainMessage(291, (int)resAccessTime, validityPeriod).sendToTarget();
    }
}
