/*
 * Callback that stops the AuthorManager's timer, the counterpart of TimerStartCallback.
 */
package com.garsadex.auth;

import com.garsadex.ssl.vpn.common.Callback;

class TimerStopCallback implements Callback {

    TimerStopCallback(AuthorManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void execute() {
        manager.timer.stop();
    }
    
    private final AuthorManager manager;
}
