package com.garsadex.sso.web;

import android.text.TextUtils;
import android.webkit.WebView;

import com.garsadex.bugreport.easyapp.logger.Log;

class HtmlHierarchyListener implements WebPageEventListener {
    String html;
    String token;
    final WebViewProxyHandler monitor;

    HtmlHierarchyListener(WebViewProxyHandler monitor) {
        this.monitor = monitor;
        token = null;
    }


    @Override
    public void onHtmlHierarchyChange() {
        WebView webView = monitor.webViewRef.get();
        monitor.ssoMonitor.onHtmlHierarchyChange(webView);
    }

    @Override
    public void onHtmlHierarchyStart(String token) {
        this.token = token;
        html = "";

    }

    @Override
    public void onHtmlHierarchy(String token, String data) {
        Log.debug("SSO-WebViewSSOMonitor", "onHtmlHierarchy...token=" + token);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(data)) {
            Log.warn("SSO-WebViewSSOMonitor", "token is empty!");
            return;
        }

        if (!token.equals(this.token)) {
            Log.warn("SSO-WebViewSSOMonitor", "token error!");
            return;
        }

        html += data;
    }

    @Override
    public void onHtmlHierarchyEnd(String token) {
        Log.debug("SSO-WebViewSSOMonitor", "onHtmlHierarchyEnd...token=" + token);
        if (TextUtils.isEmpty(token)) {
            Log.warn("SSO-WebViewSSOMonitor", "token is empty!");
            return;
        }

        if (!token.equals(this.token)) {
            Log.warn("SSO-WebViewSSOMonitor", "token error!");
            return;
        }

        this.token = null;
        WebView webView = monitor.webViewRef.get();
        monitor.ssoMonitor.onHtmlHierarchy(webView, html, monitor.getScale(), "init".equals(token));
        html = "";
    }

    @Override
    public void onDataChange(String codeId, String initCodeId, String id, String tag, String type, String value) {
        WebView webView = monitor.webViewRef.get();
        monitor.ssoMonitor.recordCustomValue(webView, codeId, initCodeId, id, tag, type, value);
    }
}
