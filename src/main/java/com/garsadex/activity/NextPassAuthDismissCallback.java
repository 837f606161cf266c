/*
 * AuthManager callback that closes its NextPassAuthDialog on any auth failure. This also
 * unregisters the callback itself, and it returns false so the failure is not consumed.
 */
package com.garsadex.activity;

import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthManager;

class NextPassAuthDismissCallback extends AuthCallback {
    final NextPassAuthDialog dialog;

    NextPassAuthDismissCallback(NextPassAuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onAuthFailed(int errCode, String errMsg, AuthManager src) {
        dialog.onCancel();
        return false;
    }
}
