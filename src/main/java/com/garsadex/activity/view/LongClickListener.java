package com.garsadex.activity.view;

/**
 * 登录页上的证书操作与长按登录: onChooseCert 选择证书, onCertLogin 以已选证书登录(认证类型0)
 */
public interface LongClickListener {
    void onCertLogin();

    void onChooseCert();
}
