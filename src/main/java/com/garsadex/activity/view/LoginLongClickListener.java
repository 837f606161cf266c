/*
 * Turns a long press into a certificate login request through the login view's listener; it
 * returns false when no listener is set, which leaves the press unhandled.
 */
package com.garsadex.activity.view;

import android.view.View;

class LoginLongClickListener implements View.OnLongClickListener {
    final LoginViewInner loginView;

    LoginLongClickListener(LoginViewInner loginViewInner) {
        this.loginView = loginViewInner;
    }

    @Override // android.view.View.OnLongClickListener
    public boolean onLongClick(View view) {
        if (this.loginView.loginLongClickListener != null) {
            this.loginView.loginLongClickListener.onCertLogin();
            return true;
        }
        return false;
    }
}
