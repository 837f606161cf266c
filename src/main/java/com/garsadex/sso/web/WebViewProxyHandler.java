package com.garsadex.sso.web;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.ExecutorManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 接管一个WebView的内核调用：装上自己的WebViewClient、WebChromeClient和JS桥，
 * 应用设置的客户端作为被转发的对象保留
 */
class WebViewProxyHandler extends WebViewRecord implements InvocationHandler, PageEventListener {

    private final Object provider;
    private final DelegatingWebViewClient webViewClient = new DelegatingWebViewClient(this);
    private final DelegatingChromeClient chromeClient = new DelegatingChromeClient(new ConsoleLogListener(this));
    private final SSOJavaScriptBridge bridge = new SSOJavaScriptBridge();
    private float scale = 1f;

    WebViewProxyHandler(WebViewSSOMonitor ssoMonitor, WebView webView, Object provider) {
        super(ssoMonitor, webView);
        this.provider = provider;
        bridge.setWebPageEventListener(new HtmlHierarchyListener(this));
    }

    float getScale() {
        return scale;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        WebViewMethod which = methodOf(method.getName());
        if (which == WebViewMethod.METHOD_setWebViewClient) {
            webViewClient.setDelegate((WebViewClient) args[0]);
            return null;
        }
        if (which == WebViewMethod.METHOD_setWebChromeClient) {
            chromeClient.setUserChromeClient((WebChromeClient) args[0]);
            return null;
        }

        Object result;
        try {
            result = method.invoke(provider, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

        if (which == WebViewMethod.METHOD_init) {
            callProvider("setWebViewClient", WebViewClient.class, webViewClient);
            callProvider("setWebChromeClient", WebChromeClient.class, chromeClient);
            try {
                provider.getClass().getMethod("addJavascriptInterface", Object.class, String.class)
                        .invoke(provider, bridge, SSOJavaScriptBridge.SSO_JS_BRIDGE_NAME);
            } catch (Exception e) {
                Log.error("SSO-WebViewSSOMonitor", "add js bridge fail", e);
            }
        } else if (which == WebViewMethod.METHOD_destroy) {
            WebView webView = webViewRef.get();
            if (webView != null) {
                ssoMonitor.removeWebView(webView);
            }
        }
        return result;
    }

    private void callProvider(String name, Class type, Object arg) {
        try {
            provider.getClass().getMethod(name, type).invoke(provider, arg);
        } catch (Exception e) {
            Log.error("SSO-WebViewSSOMonitor", "call " + name + " fail", e);
        }
    }

    private static WebViewMethod methodOf(String name) {
        for (WebViewMethod m : WebViewMethod.values()) {
            if (m.name().equals("METHOD_" + name)) {
                return m;
            }
        }
        return WebViewMethod.METHOD_NONE;
    }

    @Override
    public void onPageStarted(WebView webView, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ExecutorManager.getInstance().getExecutor().execute(new PageInjectTask(ssoMonitor, this, url, view));
    }

    @Override
    public void onPageScaleChanged(WebView webView, float oldScale, float newScale) {
        scale = newScale;
    }
}
