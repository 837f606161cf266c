/*
 * Single-method callback, with no arguments, for a retry action.
 */
package com.garsadex.activitylock.view;

public interface RetryCallback {
    void onRetry();
}
