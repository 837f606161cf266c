/*
 * Implements the lock model over LockConfigManager preferences, where the password, failure count
 * and freeze start are kept as strings and parsed on each read. The locked and enabled flags live
 * only in memory, and being enabled also needs the SafeConfig lockEnabled field. unlock ties these
 * together: it refuses during a freeze, compares the pass with the stored password, then updates
 * the count and freeze start and saves at once so a later loadConfig does not drop them.
 */
package com.garsadex.activitylock.model;

import android.text.TextUtils;

import com.garsadex.activitylock.LockConfigManager;
import com.garsadex.auth.AuthStatus;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfig;
import com.garsadex.ssl.vpn.common.TimeoutConstants;

public class LocalLockModel implements EditableLockModel {

    private final SafeConfig authManager;
    private final LockConfigManager prefs;

    private boolean enabled;
    private boolean locked;
    /**
     * No setter changes this, so the limit stays at five.
     */
    private int maxFailedTimes = 5;
    /**
     * Length of the freeze that starts when the limit is reached.
     */
    private long frozenDuration = TimeoutConstants.ONE_MINUTE_MILLIS;
    private long hiddenTimeout = TimeoutConstants.TEN_MINUTES_MILLIS;

    public LocalLockModel(SafeConfig sm, LockConfigManager lm) {
        authManager = sm;
        prefs = lm;
    }

    @Override
    public boolean isEnabled() {
        return authManager.lockEnabled && enabled;
    }

    @Override
    public LockModel loadConfig() {
        prefs.loadConfig();
        return this;
    }

    @Override
    public LockModel reset() {
        prefs.saveConfig();
        return this;
    }

    @Override
    public int getMaxFailedTimes() {
        return maxFailedTimes;
    }

    @Override
    public int getFailedTimes() {
        // An absent key reads as 0; a stored value that is not a decimal integer makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(prefs.get("AuthFailedTimes", "0"));
    }

    @Override
    public long getLastFrozenTime() {
        return prefs.getRemainingLockTime();
    }

    @Override
    public LockModel updateLastHiddenTimeIfNeed() {
        Log.debug("LocalActivityLockModel", "updateLastHiddenTimeIfNeed");
        if (isEnabled() && !isLocked() && AuthStatus.getInstance().isAuthFinished()) {
            // Stores wall-clock milliseconds as a decimal string.
            prefs.put("LastAppHiddenTime", Long.toString(System.currentTimeMillis()));
            return this;
        }
        return this;
    }

    @Override
    public long getRemainingFrozenTime() {
        // Freeze start plus duration minus now: frozen at 100000 with 60000 duration, at 130000
        // this gives 30000. It turns negative once the freeze is over, and with no freeze start
        // stored it is the duration minus the current time, a large negative.
        return Long.parseLong(prefs.get("LastFrozenTime", "0")) + frozenDuration - System.currentTimeMillis();
    }

    @Override
    public boolean needsLock(String pass) {
        return prefs.isPasswordLocked();
    }

    @Override
    public LockModel requestAuth() {
        prefs.clear();
        return this;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public LockModel lock() {
        locked = true;
        return this;
    }

    @Override
    public boolean unlock(String pass) {
        // Refuses only while both hold; e.g. 5 failures with 10000 ms left refuses, but once the
        // remaining time is negative a new attempt goes ahead even at the limit.
        if (getFailedTimes() >= getMaxFailedTimes() && getRemainingFrozenTime() > 0) {
            return false;
        }
        if (TextUtils.equals(pass, prefs.get("LockPassword", null))) {
            prefs.put("AuthFailedTimes", Integer.toString(0));
            setLocked(false);
            // saved at once: the next loadConfig() re-reads the file
            prefs.saveConfig();
            return true;
        } else {
            // Counts up from the stored value, so a wrong attempt after a freeze ends makes 6 and,
            // being at least the limit, restarts the freeze.
            int times = Integer.parseInt(prefs.get("AuthFailedTimes", "0")) + 1;
            prefs.put("AuthFailedTimes", Integer.toString(times));
            if (times >= getMaxFailedTimes()) {
                prefs.put("LastFrozenTime", Long.toString(System.currentTimeMillis()));
            }
            // saved at once, or the failures are lost at the next loadConfig()
            prefs.saveConfig();
            return false;
        }
    }

    @Override
    public EditableLockModel setEnabled(boolean flag) {
        enabled = flag;
        return this;
    }

    @Override
    public EditableLockModel setLocked(boolean flag) {
        locked = flag;
        return this;
    }

    @Override
    public boolean isAuthFinished() {
        return true;
    }

    @Override
    public boolean isForceLocked() {
        // Always forced, whereas the work-profile models read this from their config.
        return true;
    }

}
