package com.garsadex.activity.view;

import android.view.View;

/** 证书登录页的登录按钮: 以已选证书登录 */
class CertLoginClickListener implements View.OnClickListener {
    final LoginViewInner loginView;

    CertLoginClickListener(LoginViewInner loginViewInner) {
        this.loginView = loginViewInner;
    }

    @Override
    public void onClick(View view) {
        if (this.loginView.loginLongClickListener != null) {
            this.loginView.loginLongClickListener.onCertLogin();
        }
    }
}
