package com.garsadex.activity.view;

import android.view.View;

/** 认证框的确认按钮 */
class ConfirmClickListener implements View.OnClickListener {
    final BaseAuthDlgViewImpl view;

    ConfirmClickListener(BaseAuthDlgViewImpl view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        this.view.hideKeyboard();
        if (this.view.authEventListener != null) {
            this.view.authEventListener.onCodeSubmitted(this.view);
        }
    }
}
