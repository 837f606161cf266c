/*
 * Receives resource access updates from ResourceTimeTask on the looper it was created on, and
 * saves them only when they are newer than the stored time.
 */
package com.garsadex.activitylock;

import android.os.Handler;
import android.os.Message;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.ref.WeakReference;

class ResourceTimeHandler
        extends Handler {
    /**
     * Weak, so a queued message does not keep the manager alive; a collected manager makes
     * messages do nothing.
     */
    private WeakReference managerRef;

    public ResourceTimeHandler(LockConfigManager configManager) {
        this.managerRef = new WeakReference(configManager);
    }

    @Override
    public void handleMessage(Message msg) {
        Log.debug("EasyApp.Lock.Config", "update resource time");
        LockConfigManager configManager = (LockConfigManager)this.managerRef.get();
        if (configManager == null) return;

        if (msg.what == 291) {
            // Reloads first so the comparison uses the value on disk rather than a stale copy in
            // memory.
            configManager.loadConfig();
            long prevTime = Long.parseLong(configManager.get("ResourceLastAccessTime", "0"));
            long resAccessTime = msg.arg1;
            long validityPeriod = msg.arg2;
            // For example, a stored 100 and a message of 120 saves 120; a message of 100 or less
            // is dropped.
            if (resAccessTime > prevTime) {
                configManager.put("ResourceLastAccessTime", Long.toString(resAccessTime));
                configManager.put("ResourceValidityPeriod", Long.toString(validityPeriod));
                configManager.saveConfig();
            }
            Log.debug("EasyApp.Lock.Config", "resAccessTime: " + resAccessTime + ", validityPeriod: " + validityPeriod);
        }
    }
}
