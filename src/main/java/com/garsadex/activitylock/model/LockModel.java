/*
 * Defines a chainable screen-lock contract covering enablement, configuration, failure and freeze
 * counters, password lock and unlock, and authentication state.
 */
package com.garsadex.activitylock.model;

public interface LockModel {

    boolean isEnabled();
    LockModel loadConfig();
    LockModel reset();
    int getMaxFailedTimes();
    int getFailedTimes();
    long getLastFrozenTime();
    LockModel updateLastHiddenTimeIfNeed();
    long getRemainingFrozenTime();

    boolean needsLock(String password);

    LockModel requestAuth();

    boolean isLocked();
    LockModel lock();
    boolean unlock(String pass);

    boolean isAuthFinished();
    boolean isForceLocked();
}
