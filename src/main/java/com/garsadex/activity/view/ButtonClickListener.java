package com.garsadex.activity.view;

/**
 * UpdateSettingsOverView按钮的回调
 */
public interface ButtonClickListener {
    void onClick();
}
