package com.garsadex.activity;

import com.garsadex.auth.AuthCallbackAdapter;
import com.garsadex.auth.AuthManager;

class NextPassAuthDismissCallback extends AuthCallbackAdapter {
    final NextPassAuthDialog dialog;

    NextPassAuthDismissCallback(NextPassAuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onAuthError(int errCode, String errMsg, AuthManager src) {
        dialog.close();
        return false;
    }
}
