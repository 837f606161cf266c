package com.garsadex.sso.chromium;

// 页面状态变化的来源：网页结构变化，或者新页面加载完成
public enum CaptureMode {
    HIERARCHY,
    PAGE_LOADED
}
