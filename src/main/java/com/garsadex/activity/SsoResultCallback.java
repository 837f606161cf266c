/*
 * Receives the SSO fetch result, stores it on EasyappUtil when it is non-null, sets twfidEmpty,
 * and asks EasyappUtil to complete login if ready.
 */
package com.garsadex.activity;

import com.garsadex.sso.SsoFetchCallback;
import com.garsadex.sso.SsoInfoSnapshot;

class SsoResultCallback implements SsoFetchCallback {
    final EasyappUtil util;

    SsoResultCallback(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onResult(Object result) {
        if (result != null) {
            util.ssoInfoSnapshot = (SsoInfoSnapshot) result;
        }
        // The flag is set whether or not a result arrived, so a null result still leads to the
        // completion check.
        util.twfidEmpty = true;
        util.completeLoginIfReady();
    }
}
