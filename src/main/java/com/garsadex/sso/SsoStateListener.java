package com.garsadex.sso;

/**
 * 认证管理器通知SSO：登录后带回的SSO信息，以及注销后的重置
 */
public interface SsoStateListener {

    void updateSsoInfo(SsoInfoSnapshot info);

    void reset();
}
