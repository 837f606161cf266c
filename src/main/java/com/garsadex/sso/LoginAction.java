package com.garsadex.sso;

// 触发登录的原因
enum LoginAction {
    RESTART_LOGIN,
    HIERARCHY_CHANGED,
    CONTINUE_LOGIN
}
