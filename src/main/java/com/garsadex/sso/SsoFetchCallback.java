package com.garsadex.sso;

// 获取ssoInfo的结果回调，结果为SsoInfoSnapshot，失败时为null
public interface SsoFetchCallback {

    void onResult(Object result);
}
