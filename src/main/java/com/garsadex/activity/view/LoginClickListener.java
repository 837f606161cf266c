/*
 * Handles a login tap by reading the user name and password from the password form. If a name was
 * entered, it hides the keyboard and passes both, along with the remember and auto-login checkbox
 * states, to the login listener. An empty name shows a short toast with the INPUT_REQUIRED string
 * instead.
 */
package com.garsadex.activity.view;

import android.view.View;
import android.widget.Toast;

import com.garsadex.ssl.vpn.common.LocaleResources;

class LoginClickListener implements View.OnClickListener {
    final LoginViewInner loginView;

    LoginClickListener(LoginViewInner loginViewInner) {
        this.loginView = loginViewInner;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        String userName = this.loginView.passwordAuthView.getUserName();
        String password = this.loginView.passwordAuthView.getPassword();
        if (password == null) {
            password = "";
        }
        // Only the user name is required; an empty password is accepted.
        if (userName.length() > 0) {
            this.loginView.passwordAuthView.hideKeyboard();
            if (this.loginView.loginListener != null) {
                this.loginView.loginListener.onLogin(userName, password, this.loginView.passwordAuthView.isRememberChecked(), this.loginView.passwordAuthView.isAutoLoginChecked(), true);
                return;
            }
            return;
        }
        Toast.makeText(this.loginView.getContext(), LocaleResources.StringResources.INPUT_REQUIRED, Toast.LENGTH_SHORT).show();
    }
}
