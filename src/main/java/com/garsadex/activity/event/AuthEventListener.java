package com.garsadex.activity.event;

/**
 * 二次密码(NextPass)页的回调: onCancel 返回, onSubmit 提交账号与密码
 */
public interface AuthEventListener {
    void onCancel();

    void onSubmit(String username, String password);
}
