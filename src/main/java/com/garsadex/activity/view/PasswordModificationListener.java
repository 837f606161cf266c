package com.garsadex.activity.view;

/**
 * 修改密码页的回调: close 返回, onModifyPassword 提交旧密码与新密码
 */
public interface PasswordModificationListener {
    void close();

    void onModifyPassword(String oldPassword, String newPassword);
}
