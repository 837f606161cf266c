package com.garsadex.sso.web;

import android.webkit.WebView;

import com.garsadex.bugreport.easyapp.logger.Log;

class PageInjectTask implements Runnable {
    final String url;
    final WebViewRecord controller;
    final WebView webView;
    final WebViewSSOMonitor monitor;

    PageInjectTask(WebViewSSOMonitor monitor, WebViewRecord controller, String url, WebView webView) {
        this.monitor = monitor;
        this.controller = controller;
        this.url = url;
        this.webView = webView;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        SearchOptions pageInfo = this.controller.resolveSsoStatus(url);

        while (System.currentTimeMillis() - startTime < 2000 && !pageInfo.caseSensitive) {
            Log.warn("SSO-WebViewSSOMonitor", "not interested page,loop web inject action: " + url);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.error("SSO-WebViewSSOMonitor", "loop web inject action interrupted");
            }
            pageInfo = this.controller.resolveSsoStatus(url);
        }

        WebUtils.postToWebViewThread(webView, new JsEnableTask(this, pageInfo));
    }
}
