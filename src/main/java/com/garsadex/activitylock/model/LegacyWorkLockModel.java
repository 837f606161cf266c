/*
 * Implements the lock model over a LockSettings snapshot taken from WorkConfig, while the locked
 * flag lives only in memory. loadConfig must run before the counter and password methods are
 * useful: until then lockInfo is null, so unlock refuses, needsLock answers true and isForceLocked
 * answers false. Each unlock attempt writes a reset or an increment of the wrong-attempt count
 * through WorkConfig and then reloads the snapshot. Being enabled needs both the SafeConfig
 * lockEnabled field and the local flag from setEnabled.
 */
package com.garsadex.activitylock.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garsadex.auth.AuthStatus;
import com.garsadex.awork.LockSettings;
import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfig;
import com.garsadex.ssl.vpn.common.TimeoutConstants;

public class LegacyWorkLockModel implements EditableLockModel {

    private final WorkConfig workConfig;
    private final SafeConfig authManager;
    /**
     * Local half of isEnabled; false until setEnabled(true) is called.
     */
    private boolean lockEnabled;

    /**
     * Null before the first loadConfig, or whenever WorkConfig hands back null.
     */
    private LockSettings lockInfo;
    private boolean locked;

    private final Context context;

    public LegacyWorkLockModel(Context context, SafeConfig am, WorkConfig lm) {
        this.context = context;
        authManager = am;
        workConfig = lm;
    }

    @Override
    public boolean isEnabled() {
        return authManager.lockEnabled && lockEnabled;
    }

    @Override
    public LockModel loadConfig() {
        lockInfo = workConfig.getLockInfo();
        return this;
    }

    @Override
    public int getMaxFailedTimes() {
        if (lockInfo != null) {
            return lockInfo.getMaxFailedTimes();
        }
        // Fallback limit of five while no settings are loaded.
        return 5;
    }

    @Override
    public int getFailedTimes() {
        if (lockInfo == null) {
            return 0;
        }
        return lockInfo.getFailedTimes();
    }

    @Override
    public long getLastFrozenTime() {
        if (!workConfig.isHiddenTimeout()) {
            return TimeoutConstants.ONE_MINUTE_MILLIS;
        }
        return 0L;
    }

    @Override
    public LockModel updateLastHiddenTimeIfNeed() {
        // Records the hide time only for an enabled, unlocked model once the global AuthStatus
        // reports authentication finished; otherwise nothing is written.
        if (isEnabled() && !isLocked() && AuthStatus.getInstance().isAuthFinished()) {
            workConfig.updateLastHiddenTime();
            return this;
        }
        return this;
    }

    @Override
    public long getRemainingFrozenTime() {
        return 0L;
    }

    @Override
    public boolean needsLock(String pass) {
        // The pass is not used. With no settings it answers true; otherwise true while failures
        // stay below the limit, e.g. 3 of 5 gives true, 5 of 5 gives false.
        return lockInfo == null
                || lockInfo.getMaxFailedTimes() > lockInfo.getFailedTimes();
    }

    @Override
    public LockModel requestAuth() {
        Intent it = new Intent("com.garsadex.awork.action.ACTION_SEND_REQUEST");
        it.putExtra("request", 4);
        // sendBroadcast returns at once, so this does not wait for any reply.
        context.sendBroadcast(it);
        return this;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public LockModel lock() {
        Log.debug("WorkActivityLockModelV0", "Lock");
        locked = true;
        return this;
    }

    @Override
    public boolean unlock(String pass) {
        if (lockInfo == null) {
            return false;
        }
        // At the limit, e.g. 5 of 5, every attempt is refused without checking the password or
        // touching the counter.
        if (getFailedTimes() >= getMaxFailedTimes()) {
            return false;
        }

        // TextUtils.equals treats two nulls as equal, so a null pass matches a null stored
        // password.
        if (TextUtils.equals(pass, lockInfo.getPassword())) {
            Log.debug("WorkActivityLockModelV0", "Unlock");
            locked = false;
            workConfig.resetUnlockWrongTimes();
            // Reload so lockInfo carries the reset count; without it getFailedTimes would keep
            // reporting the old count.
            loadConfig();
            return true;
        } else {
            workConfig.incUnlockWrongTimes();
            // Reload so the incremented count reaches the limit check on the next attempt.
            loadConfig();
            return false;
        }
    }

    @Override
    public boolean isForceLocked() {
        // Forced exactly when a settings snapshot is loaded.
        return lockInfo != null;
    }

    @Override
    public EditableLockModel setEnabled(boolean flag) {
        lockEnabled = flag;
        return this;
    }

    @Override
    public EditableLockModel setLocked(boolean flag) {
        // Here the locked flag changes only through lock and a successful unlock.
        throw new UnsupportedOperationException("WorkActivityLockModelV0 not support this operation");
    }

    @Override
    public LockModel reset() {
        return this;
    }

    @Override
    public boolean isAuthFinished() {
        return true;
    }

}
