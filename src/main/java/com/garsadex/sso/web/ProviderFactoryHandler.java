package com.garsadex.sso.web;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// 代理WebView内核工厂：新建WebView时返回被接管的内核对象
class ProviderFactoryHandler implements InvocationHandler {

    final WebViewSSOMonitor monitor;
    final Object factory;

    ProviderFactoryHandler(WebViewSSOMonitor monitor, Object factory) {
        this.monitor = monitor;
        this.factory = factory;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = method.invoke(factory, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

        if ("createWebView".equals(method.getName()) && result != null
                && args != null && args.length > 0 && args[0] instanceof WebView) {
            return monitor.wrapProvider((WebView) args[0], result);
        }
        return result;
    }
}
