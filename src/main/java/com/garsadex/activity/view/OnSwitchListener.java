package com.garsadex.activity.view;

/**
 * 切换按钮的回调: 0 密码登录, 1 证书登录
 */
public interface OnSwitchListener {
    void onAuthTypeChanged(int originalType, int newType);
}
