/*
 * Callback that AworkStateReceiver invokes for both the started and the login-state broadcasts.
 */
package com.garsadex.awork;

public interface StateListener {

    /**
     * 状态变化的通知
     */
    void onStateChanged();

}
