package com.garsadex.sso.web;

import android.webkit.WebView;

/**
 * Listener for page-level lifecycle events from the SSO hook.
 * <p>
 * {@link DelegatingWebViewClient} reports these callbacks here in addition
 * to forwarding them to any application-provided
 * {@link android.webkit.WebViewClient}.
 */
interface PageEventListener {
    /** Called when a web page load begins. */
    void onPageStarted(WebView webView, String url);

    /** Called when a web page load completes. */
    void onPageFinished(WebView view, String url);

    /**
     * Called when the WebView's zoom/scale factor changes.
     *
     * @param newScale the new scale factor
     */
    void onPageScaleChanged(WebView webView, float oldScale, float newScale);
}
