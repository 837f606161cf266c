/*
 * Wraps a WebView client so that every callback goes to a replaceable delegate, and page start,
 * page finish and scale changes are also reported to a PageEventListener. The delegate starts as a
 * plain WebViewClient held in defaultClient, and setDelegate swaps it out. Passing null to
 * setDelegate restores the default, so delegate is never null. Start and finish reach the listener
 * before the delegate, while scale changes reach the delegate first. Boolean and response results
 * come straight from the delegate and are not altered.
 */
package com.garsadex.sso.web;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsadex.bugreport.easyapp.logger.Log;

/**
 * An internal {@link WebViewClient} subclass that wraps a user-supplied
 * {@link WebViewClient} delegate.
 * <p>
 * Page started / finished / scale changed callbacks are reported to a
 * {@link PageEventListener} and every callback is forwarded to the
 * delegate, which falls back to a default {@code WebViewClient}.
 */
class DelegatingWebViewClient extends WebViewClient {

    private static final String TAG = "SSOWebViewClient";
    /**
     * Fallback client that gives stock WebViewClient behaviour; delegate begins here, so callbacks
     * that arrive before setDelegate still get base handling.
     */
    private final WebViewClient defaultClient = new WebViewClient();
    private WebViewClient delegate = defaultClient;
    /**
     * Must be non-null: the notify methods call it without a check, so a null listener throws on
     * page start, page finish or scale change.
     */
    private PageEventListener listener;

    DelegatingWebViewClient(final PageEventListener sOnWebViewEventListener) {
        this.listener = sOnWebViewEventListener;
    }

    /**
     * Can be called at any time to replace where later callbacks go; a null argument is logged and
     * resets to defaultClient rather than being stored.
     */
    void setDelegate(final WebViewClient webViewClient) {
        if(webViewClient != null) {
            delegate = webViewClient;
        } else {
            Log.error(TAG, "updateUserWebViewClient:webViewClient is null, reset to default");
            delegate = defaultClient;
        }
    }

    private void notifyPageStarted(WebView webView, String url) {
        Log.debug(TAG, "notifyPageStarted ..." + url);
        listener.onPageStarted(webView, url);
    }

    private void notifyPageFinished(WebView webView, String url) {
        Log.debug(TAG, "notifyPageFinished ..." + url);
        listener.onPageFinished(webView, url);
    }

    private void notifyScaleChanged(WebView webView, float oldScale, float newScale) {
        Log.debug(TAG, "notifyScaleChanged...");
        listener.onPageScaleChanged(webView, oldScale, newScale);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.debug(TAG, "shouldOverrideUrlLoading:" + url);
        // Whether the WebView loads the url is decided entirely by the delegate; this class only
        // logs the url.
        return delegate.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Notifies the SSO hook that page loading has started,
     * then forwards to the delegate.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The listener is told first, so it sees the new url before any work the delegate does for
        // this page.
        notifyPageStarted(view, url);
        delegate.onPageStarted(view, url, favicon);
    }

    /**
     * Notifies the SSO hook that page loading has finished,
     * then forwards to the delegate.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        notifyPageFinished(view, url);
        delegate.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Log.debug(TAG, "onLoadResource:" + url);
        delegate.onLoadResource(view, url);
    }

    /**
     * TargetApi only silences lint; the platform itself calls this callback from API 23 onward.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        delegate.onPageCommitVisible(view, url);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.debug(TAG, "shouldInterceptRequest:" + url);
        // Both shouldInterceptRequest overloads are forwarded, so a delegate that overrides either
        // one still gets its call. A null result lets the WebView load the resource itself.
        return delegate.shouldInterceptRequest(view, url);
    }

    @SuppressWarnings("NullableProblems")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Log.debug(TAG, "shouldInterceptRequest:" + request);
        // Logs the WebResourceRequest object and not its url, so this log line shows the request's
        // toString output.
        return delegate.shouldInterceptRequest(view, request);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        delegate.onReceivedError(view, request, error);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        delegate.onReceivedHttpError(view, request, errorResponse);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        delegate.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        delegate.doUpdateVisitedHistory(view, url, isReload);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The SslErrorHandler is passed through unchanged, so the delegate chooses proceed or
        // cancel; the default WebViewClient cancels the load.
        delegate.onReceivedSslError(view, handler, error);
    }

    @SuppressWarnings("NullableProblems")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        delegate.onReceivedClientCertRequest(view, request);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // The delegate gets the HttpAuthHandler and must proceed or cancel; this class supplies no
        // credentials.
        delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // A true result from the delegate means the WebView does not handle the key itself.
        return delegate.shouldOverrideKeyEvent(view, event);
    }

    @SuppressWarnings({"deprecation", "NullableProblems"})
    @Deprecated
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        delegate.onUnhandledKeyEvent(view, event);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onUnhandledInputEvent(WebView view, InputEvent event) {
        delegate.onUnhandledInputEvent(view, event);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // Unlike page start and finish, the delegate runs before the listener here. For example, a
        // zoom from 1.0 to 2.0 reaches the delegate first and the listener second.
        delegate.onScaleChanged(view, oldScale, newScale);
        notifyScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        // Passed straight through with no listener report, as are the other callbacks apart from
        // page start, page finish and scale change.
        delegate.onReceivedLoginRequest(view, realm, account, args);
    }
}
