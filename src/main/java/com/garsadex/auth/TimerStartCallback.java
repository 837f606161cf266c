package com.garsadex.auth;

import com.garsadex.ssl.vpn.common.Callback;

class TimerStartCallback implements Callback {
    
    TimerStartCallback(AuthorManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void invoke() {
        manager.timer.start();
    }
    
    private final AuthorManager manager;
}
