package com.garsadex.activity.view;

/**
 * 校验码输入页的回调: close 返回(取消), onRandCodeEntered 提交输入的校验码
 */
public interface RandCodeEventListener {
    void close();

    void onRandCodeEntered(String randCode);
}
