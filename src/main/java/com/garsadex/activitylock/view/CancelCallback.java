/*
 * Single-method callback, with no arguments, for a cancel action.
 */
package com.garsadex.activitylock.view;

public interface CancelCallback {
    void onCancel();
}
