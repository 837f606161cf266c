package com.garsadex.activity.view;

/**
 * 验证码页提交时的回调
 */
public interface VerifyCodeSubmitListener {
    void onVerifySuccess(String statusInfo);
}
