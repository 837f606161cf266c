package com.garsadex.activity.view;

import android.view.View;

/** 证书按钮: 选择证书 */
class CertClickListener implements View.OnClickListener {
    final LoginViewInner loginView;

    CertClickListener(LoginViewInner loginViewInner) {
        this.loginView = loginViewInner;
    }

    @Override
    public void onClick(View view) {
        if (this.loginView.loginLongClickListener != null) {
            this.loginView.loginLongClickListener.onChooseCert();
        }
    }
}
