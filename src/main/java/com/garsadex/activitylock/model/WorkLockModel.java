/*
 * Implements the lock model as a view over a LockConfig snapshot fetched from WorkConfig, which
 * carries out the actual locking, unlocking and password clearing. loadConfig must run before any
 * other read, since config starts null and every getter dereferences it. unlock reloads the
 * snapshot so the counters and locked flag show WorkConfig's result; lock does not, so isLocked
 * keeps its old value until the next loadConfig.
 */
package com.garsadex.activitylock.model;

import com.garsadex.auth.AuthStatus;
import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;

public class WorkLockModel implements EditableLockModel {

    private final WorkConfig workConfig;
    /**
     * Starts true, so the config flag alone decides until setEnabled(false).
     */
    private boolean enabled = true;

    private LockConfig config;

    public WorkLockModel(WorkConfig wm) {
        workConfig = wm;
    }

    @Override
    public boolean isEnabled() {
        return config.enabled && enabled;
    }

    @Override
    public LockModel loadConfig() {
        config = workConfig.getActivityLockInfo();
        return this;
    }

    @Override
    public int getMaxFailedTimes() {
        return config.maxFailedTimes;
    }

    @Override
    public int getFailedTimes() {
        return config.failedTimes;
    }

    @Override
    public long getLastFrozenTime() {
        // Time left before the hidden timeout runs out: hidden at 100000 with a 600000 timeout, at
        // 400000 this gives 300000; negative once it has expired.
        return config.lastHiddenTime + config.hiddenTimeout - System.currentTimeMillis();
    }

    @Override
    public LockModel updateLastHiddenTimeIfNeed() {
        if (isEnabled() && !isLocked() && AuthStatus.getInstance().isAuthFinished()) {
            Log.info("WorkActivityLockModel", "updateLastHiddenTime");
            workConfig.updateLastHiddenTime();
            return this;
        }
        // Logs all three conditions to show which one blocked the update.
        Log.info("WorkActivityLockModel", "not update, isLockEnabled=%b, isLocked=%b, isAuthFinish=%b",
                Boolean.valueOf(isEnabled()),
                Boolean.valueOf(isLocked()),
                Boolean.valueOf(AuthStatus.getInstance().isAuthFinished()));
        return this;
    }

    @Override
    public long getRemainingFrozenTime() {
        return config.lastFrozenTime + config.frozenDuration - System.currentTimeMillis();
    }

    @Override
    public boolean needsLock(String pass) {
        // Ignores the pass and reports only whether the snapshot says a password exists.
        return config.hasPassword;
    }

    @Override
    public LockModel requestAuth() {
        workConfig.clearLockPassword();
        return this;
    }

    @Override
    public boolean isLocked() {
        return config.locked;
    }

    @Override
    public LockModel lock() {
        workConfig.requestPatternLock();
        return this;
    }

    @Override
    public boolean unlock(String pass) {
        boolean b = workConfig.tryUnlockPattern(pass);
        loadConfig();
        return b;
    }

    @Override
    public EditableLockModel setEnabled(boolean flag) {
        enabled = flag;
        return this;
    }

    @Override
    public EditableLockModel setLocked(boolean flag) {
        // Locked state comes only from the snapshot, so it cannot be set here.
        throw new UnsupportedOperationException("WorkActivityLockModel not support this operation");
    }

    @Override
    public LockModel reset() {
        return this;
    }

    @Override
    public boolean isAuthFinished() {
        return config.authFinished;
    }

    @Override
    public boolean isForceLocked() {
        return config.forceLock;
    }

}
