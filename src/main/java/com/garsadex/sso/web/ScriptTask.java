package com.garsadex.sso.web;

import android.webkit.WebView;

// 在WebView线程执行一段脚本
class ScriptTask implements Runnable {

    final WebView webView;
    final String script;

    ScriptTask(WebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public void run() {
        webView.evaluateJavascript(script, null);
    }
}
