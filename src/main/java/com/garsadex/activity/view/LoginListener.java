package com.garsadex.activity.view;

/**
 * 用户名密码登录: 用户名, 密码, 记住密码, 自动登录, 是否重置登录状态
 */
public interface LoginListener {
    void onLogin(String username, String password, boolean rememberPassword, boolean autoLogin, boolean lockEnabled);
}
