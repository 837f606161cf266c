/*
 * Holds an immutable snapshot of lock settings, failure and freeze counters, hidden-time values
 * and status flags, exposed as public final fields so readers use them directly and any change
 * needs a new instance. Instances come from the all-arguments constructor or from a Bundle whose
 * keys are decoded once at class initialisation. WorkLockModel reads its whole state from such a
 * snapshot fetched through WorkConfig.
 */
package com.garsadex.activitylock.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.garsadex.ssl.vpn.common.TimeoutConstants;

public class LockConfig {

    private static final String KEY_ENABLED = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_PASSWORD = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_MAX_FAILED_TIMES = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_FAILED_TIMES = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_FROZEN_DURATION = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_LAST_FROZEN_TIME = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_HIDDEN_TIMEOUT = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_LAST_HIDDEN_TIME = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_HAS_PASSWORD = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_LOCKED = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_AUTH_FINISHED = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});
    private static final String KEY_FORCE_LOCK = com.garsadex.codec.StringDecoder.decode(true,
            new byte[]{});

    /**
     * Everything zero, false or null, so a model reading it sees the lock disabled with a failure
     * limit of zero.
     */
    public static final LockConfig DEFAULT = new LockConfig(
            false, null, 0, 0, 0L, 0L, 0L, 0L, false, false, false, false);

    public final boolean enabled;
    public final String password;
    public final int maxFailedTimes;
    public final int failedTimes;
    public final long frozenDuration;
    public final long lastFrozenTime;
    public final long hiddenTimeout;
    public final long lastHiddenTime;
    public final boolean hasPassword;
    public final boolean locked;
    public final boolean authFinished;
    public final boolean forceLock;

    /**
     * Stores values as given, with no range or null checks.
     */
    public LockConfig(boolean enabled, String password,
                      int maxFailedTimes, int failedTimes, long frozenDuration, long lastFrozenTime,
                      long hiddenTimeout, long lastHiddenTime,
                      boolean hasPassword, boolean locked, boolean authFinished, boolean forceLock) {
        this.enabled = enabled;
        this.password = password;
        this.maxFailedTimes = maxFailedTimes;
        this.failedTimes = failedTimes;
        this.frozenDuration = frozenDuration;
        this.lastFrozenTime = lastFrozenTime;
        this.hiddenTimeout = hiddenTimeout;
        this.lastHiddenTime = lastHiddenTime;
        this.hasPassword = hasPassword;
        this.locked = locked;
        this.authFinished = authFinished;
        this.forceLock = forceLock;
    }

    /**
     * Missing keys fall back to defaults: a limit of 5, a one-minute freeze, a ten-minute hidden
     * timeout, auth finished true and force lock false; other numbers fall back to 0 and other
     * booleans to false.
     */
    public LockConfig(Bundle b) {
        this.enabled = b.getBoolean(KEY_ENABLED);
        // A missing or null password becomes the empty string rather than null, unlike DEFAULT.
        this.password = b.getString(KEY_PASSWORD, "");
        this.maxFailedTimes = b.getInt(KEY_MAX_FAILED_TIMES, 5);
        this.failedTimes = b.getInt(KEY_FAILED_TIMES);
        this.frozenDuration = b.getLong(KEY_FROZEN_DURATION, TimeoutConstants.ONE_MINUTE_MILLIS);
        this.lastFrozenTime = b.getLong(KEY_LAST_FROZEN_TIME);
        this.hiddenTimeout = b.getLong(KEY_HIDDEN_TIMEOUT, TimeoutConstants.TEN_MINUTES_MILLIS);
        this.lastHiddenTime = b.getLong(KEY_LAST_HIDDEN_TIME);
        // The fallback is derived from the password read just above, so this must stay after that
        // assignment; with no hasPassword key, a stored password of abc gives true, and no stored
        // password gives false.
        this.hasPassword = b.getBoolean(KEY_HAS_PASSWORD, !TextUtils.isEmpty(this.password));
        this.locked = b.getBoolean(KEY_LOCKED);

        // A bundle without this key counts as authenticated.
        this.authFinished = b.getBoolean(KEY_AUTH_FINISHED, true);
        this.forceLock = b.getBoolean(KEY_FORCE_LOCK, false);
    }

}
