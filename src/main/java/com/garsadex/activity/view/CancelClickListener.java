package com.garsadex.activity.view;

import android.view.View;

/** 认证框的取消按钮 */
class CancelClickListener implements View.OnClickListener {
    final BaseAuthDlgViewImpl view;

    CancelClickListener(BaseAuthDlgViewImpl view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        this.view.hideKeyboard();
        if (this.view.authEventListener != null) {
            this.view.authEventListener.onCodeCancelled(this.view);
        }
    }
}
