package com.garsadex.sso.chromium;

import com.garsadex.sso.web.WebElement;

/**
 * 标签页中网页的变化通知
 */
public interface TabCallback {

    // 网页结构变化或新页面加载完成
    void onStateChanged(String url, CaptureMode source);

    // 用户修改了网页元素的内容
    void onElementChanged(String url, WebElement ctrl, String data);
}
