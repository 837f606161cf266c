package com.garsadex.auth;

import com.garsadex.sso.SsoInfoSnapshot;

/**
 * 登录结果：登录成功时取得的SSO信息（没有时为null）和VPN返回的说明文字
 */
public final class LoginResult {

    public final SsoInfoSnapshot ssoInfo;

    public final String message;

    public LoginResult(SsoInfoSnapshot ssoInfo, String message) {
        this.ssoInfo = ssoInfo;
        this.message = message;
    }
}
