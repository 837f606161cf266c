/*
 * Callback that starts the manager's timer with a new AuthCheckCallback, passing timerInterval for
 * both timing arguments.
 */
package com.garsadex.auth;

import com.garsadex.ssl.vpn.common.Callback;

class TimerStartCallback implements Callback {
    
    TimerStartCallback(AuthorManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void execute() {
        manager.timer.start(new AuthCheckCallback(manager), manager.timerInterval, manager.timerInterval);
    }
    
    private final AuthorManager manager;
}
