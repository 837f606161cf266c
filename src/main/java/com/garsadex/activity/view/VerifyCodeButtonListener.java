package com.garsadex.activity.view;

import android.view.View;

/** 验证码页的提交按钮: 把输入的验证码交给VerifyCodeSubmitListener */
class VerifyCodeButtonListener implements View.OnClickListener {
    final SSOVerifyCodeView view;

    VerifyCodeButtonListener(SSOVerifyCodeView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (this.view.submitListener != null) {
            this.view.submitListener.onVerifySuccess(this.view.codeEdit.getText().toString());
        }
    }
}
