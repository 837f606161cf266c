package com.garsadex.ssl.vpn.common;

/**
 * Time spans, in milliseconds, used by the lock and the work-space checks.
 */
public class TimeoutConstants {

	public static final long ONE_MINUTE_MILLIS = 60 * 1000L;
	public static final long TEN_MINUTES_MILLIS = 10 * ONE_MINUTE_MILLIS;
	/** time the app may stay hidden before the lock comes back */
	public static final long LOCK_TIMEOUT_MILLIS = TEN_MINUTES_MILLIS;
	/** time the work app may stay hidden before it counts as timed out */
	public static final long HIDDEN_TIMEOUT_MILLIS = TEN_MINUTES_MILLIS;
}
