package com.garsadex.sso;

// 一次登录的状态：要登录的页面和触发原因
class LoginStateChange {

    LoginAction reason;
    final SsoItem page;

    LoginStateChange(LoginAction reason, SsoItem page) {
        this.reason = reason;
        this.page = page;
    }

    @Override
    public String toString() {
        return "{reason:" + reason + ", page:" + page.getName() + "}";
    }
}
