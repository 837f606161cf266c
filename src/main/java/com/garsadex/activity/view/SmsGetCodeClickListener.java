package com.garsadex.activity.view;

import android.view.View;

/** 短信认证框的"获取验证码"按钮: 请求重新发送短信 */
class SmsGetCodeClickListener implements View.OnClickListener {
    final SmsAuthViewImpl view;

    SmsGetCodeClickListener(SmsAuthViewImpl view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (this.view.authListener != null) {
            this.view.authListener.onSmsCodeRequested(this.view);
        }
    }
}
