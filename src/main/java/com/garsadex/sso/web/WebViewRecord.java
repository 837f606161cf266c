package com.garsadex.sso.web;

import android.webkit.WebView;

import com.garsadex.sso.SsoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 一个WebView的SSO状态：当前网页是否需要注入，以及注入的规则
 */
class WebViewRecord {

    final WeakReference<WebView> webViewRef;
    final WebViewSSOMonitor ssoMonitor;
    private SearchOptions applied = SearchOptions.EMPTY;

    WebViewRecord(WebViewSSOMonitor ssoMonitor, WebView webView) {
        this.ssoMonitor = ssoMonitor;
        this.webViewRef = new WeakReference<WebView>(webView);
    }

    /**
     * 录制模式下每个网页都需要；登录模式下只有存在SSO规则的网页需要，pattern为规则
     */
    SearchOptions resolveSsoStatus(String url) {
        int mode = ssoMonitor.getMode();
        if (mode == 2) {
            return new SearchOptions(true, true, null);
        }

        ArrayList items = ssoMonitor.getItems();
        if (mode != 1 || items == null) {
            return SearchOptions.EMPTY;
        }

        WebView webView = webViewRef.get();
        for (Object o : items) {
            String rules = ((SsoItem) o).buildInterestedControls(webView, url);
            if (rules != null) {
                return new SearchOptions(true, false, rules);
            }
        }
        return SearchOptions.EMPTY;
    }

    /**
     * 注入脚本和规则并开始监听网页变化；不再需要时停止监听。须在WebView线程调用
     */
    void applySearch(SearchOptions previous, SearchOptions options) {
        WebView webView = webViewRef.get();
        if (webView == null) {
            return;
        }

        if (!options.caseSensitive) {
            if (previous.caseSensitive || applied.caseSensitive) {
                webView.evaluateJavascript(JavaScriptInjector.buildStopObserveCall(), null);
            }
            applied = options;
            return;
        }

        String script = JavaScriptInjector.getInjectedScript();
        if (script != null) {
            webView.evaluateJavascript(script, null);
        }
        if (options.pattern != null) {
            webView.evaluateJavascript(JavaScriptInjector.buildSetControlsCall(
                    WebUtils.escapeForJs(options.pattern), "init"), null);
        } else {
            webView.evaluateJavascript(JavaScriptInjector.buildGetHierarchyCall("init"), null);
        }
        webView.evaluateJavascript(JavaScriptInjector.buildObserveDomCall(), null);
        applied = options;
    }

    final SearchOptions getApplied() {
        return applied;
    }
}
