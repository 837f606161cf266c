package com.garsadex.sso.web;

import android.webkit.WebView;

// 运行模式变化后按新规则重新注入当前网页，须在WebView线程执行
class ModeApplyTask implements Runnable {

    final WebViewRecord record;

    ModeApplyTask(WebViewRecord record) {
        this.record = record;
    }

    @Override
    public void run() {
        WebView webView = record.webViewRef.get();
        if (webView == null) {
            return;
        }
        record.applySearch(record.getApplied(), record.resolveSsoStatus(webView.getUrl()));
    }
}
