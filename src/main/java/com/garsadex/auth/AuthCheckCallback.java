/*
 * Releasable whose lockAndLoad asks the AuthNativesManager singleton to run nRequetAuthorCheck;
 * TimerStartCallback hands it to the manager's timer.
 */
package com.garsadex.auth;

import com.garsadex.ssl.vpn.common.Releasable;

class AuthCheckCallback implements Releasable {
    
    AuthCheckCallback(AuthorManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void lockAndLoad() {
        AuthNativesManager.getInstance().nRequetAuthorCheck();
    }
    
    private final AuthorManager manager;
}
