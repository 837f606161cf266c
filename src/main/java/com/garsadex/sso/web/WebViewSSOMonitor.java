package com.garsadex.sso.web;

import android.webkit.WebView;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.sso.ActionPerformer;
import com.garsadex.sso.HierarchyMonitor;
import com.garsadex.sso.SsoControl;
import com.garsadex.sso.SsoMonitor;
import com.garsadex.sso.chromium.CaptureMode;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * WebView SSO 监视器：接管应用中每个WebView，注入脚本获取网页结构，
 * 把网页变化和用户输入通知给SsoMonitor，并按SSO规则操作网页控件
 */
public class WebViewSSOMonitor {

    private static final String TAG = "SSO-WebViewSSOMonitor";
    private static final WebViewSSOMonitor instance = new WebViewSSOMonitor();

    private boolean installed = false;
    // 0: 关闭, 1: 登录, 2: 录制
    private int mode = 0;
    private ArrayList items;
    private final WeakHashMap records = new WeakHashMap();
    private final WeakHashMap pages = new WeakHashMap();
    private final HashMap pendingRequests = new HashMap();
    private final ActionPerformer ssoHook = new WebViewActionPerformer(this);

    public static WebViewSSOMonitor getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return SafeConfigManager.getInstance().getConfig().webViewSsoEnabled;
    }

    /**
     * 替换WebView的内核工厂，之后创建的WebView都由WebViewProxyHandler接管
     */
    public synchronized void install() {
        if (installed) {
            return;
        }

        try {
            Class factoryClass = Class.forName("android.webkit.WebViewFactory");
            Method getProvider = factoryClass.getDeclaredMethod("getProvider");
            getProvider.setAccessible(true);
            Object provider = getProvider.invoke(null);

            Class providerClass = Class.forName("android.webkit.WebViewFactoryProvider");
            Object proxy = Proxy.newProxyInstance(providerClass.getClassLoader(),
                    new Class[] {providerClass}, new ProviderFactoryHandler(this, provider));

            Field instanceField = factoryClass.getDeclaredField("sProviderInstance");
            instanceField.setAccessible(true);
            instanceField.set(null, proxy);
            installed = true;
            Log.info(TAG, "webview hook installed");
        } catch (Throwable e) {
            Log.error(TAG, "install webview hook fail", e);
        }
    }

    /**
     * 为新建的WebView创建接管对象
     */
    final synchronized Object wrapProvider(WebView webView, Object provider) throws ClassNotFoundException {
        Class providerClass = Class.forName("android.webkit.WebViewProvider");
        WebViewProxyHandler handler = new WebViewProxyHandler(this, webView, provider);
        records.put(webView, handler);
        return Proxy.newProxyInstance(providerClass.getClassLoader(),
                new Class[] {providerClass}, handler);
    }

    final synchronized void removeWebView(WebView webView) {
        records.remove(webView);
        pages.remove(webView);
    }

    final synchronized int getMode() {
        return mode;
    }

    final synchronized ArrayList getItems() {
        return items;
    }

    /**
     * 切换运行模式，已打开的网页按新的规则重新注入
     */
    public void setMode(int mode, ArrayList items) {
        ArrayList current;
        synchronized (this) {
            this.mode = mode;
            this.items = items;
            current = new ArrayList(records.values());
        }

        for (Object o : current) {
            WebViewRecord record = (WebViewRecord) o;
            WebView webView = record.webViewRef.get();
            if (webView != null) {
                WebUtils.postToWebViewThread(webView, new ModeApplyTask(record));
            }
        }
    }

    /**
     * 请求网页返回最新结构，返回后通知monitor
     */
    public void evaluateScript(WebView webView, String token, HierarchyMonitor monitor) {
        synchronized (this) {
            pendingRequests.put(token, monitor);
        }
        WebUtils.postToWebViewThread(webView,
                new ScriptTask(webView, JavaScriptInjector.buildGetHierarchyCall(token)));
    }

    public synchronized ArrayList getCurrentPages(ArrayList webViews) {
        ArrayList result = new ArrayList();
        for (Object o : webViews) {
            Object page = pages.get(o);
            if (page != null) {
                result.add(page);
            }
        }
        return result;
    }

    public synchronized WebPage getCurrentPage(WebView webView) {
        return (WebPage) pages.get(webView);
    }

    public ActionPerformer getSsoHook() {
        return ssoHook;
    }

    /**
     * 按控件描述操作网页元素：点击按钮、勾选或者填入内容
     */
    public boolean performOnElement(SsoControl control, WebView webView, WebElement element) {
        String type = control.getType();
        String call;
        if ("button".equals(type)) {
            call = JavaScriptInjector.buildClickCall(element.codedId, 0, control.getClickEventType());
        } else if ("checkbox".equals(type) || "radiobutton".equals(type)) {
            call = JavaScriptInjector.buildCheckboxCall(element.codedId, 0, control.isEnabled());
        } else {
            String value = control.getValue();
            if (value == null) {
                Log.warn(TAG, "no value for control:" + control);
                return false;
            }
            call = JavaScriptInjector.buildSetValueCall(element.codedId, 0, WebUtils.escapeForJs(value));
        }

        return WebUtils.postToWebViewThread(webView, new ScriptTask(webView, call));
    }

    // 网页结构发生变化
    final void onHtmlHierarchyChange(WebView webView) {
        WebPage page = getCurrentPage(webView);
        notifyStateChanged(page == null ? null : page.url, CaptureMode.HIERARCHY);
    }

    // 收到网页的完整结构
    final void onHtmlHierarchy(WebView webView, String html, float scale, boolean init) {
        WebPage page = WebPage.fromJson(html);
        if (page == null || webView == null) {
            return;
        }

        page.setScale(scale);
        page.setWebViewRef(new WeakReference(webView));
        HierarchyMonitor monitor;
        synchronized (this) {
            pages.put(webView, page);
            monitor = (HierarchyMonitor) pendingRequests.remove(page.id);
        }

        if (monitor != null) {
            monitor.countDown();
        }

        if (init) {
            notifyStateChanged(page.url, CaptureMode.PAGE_LOADED);
        }
    }

    // 用户修改了网页元素的内容
    final void recordCustomValue(WebView webView, String codeId, String initCodeId, String id,
                                 String tag, String type, String value) {
        WebPage page = getCurrentPage(webView);
        if (page == null) {
            Log.warn(TAG, "no page for data change, codeId:" + codeId);
            return;
        }

        WebElement element = page.findElement(codeId, initCodeId, id);
        if (element == null) {
            Log.warn(TAG, "element not found, codeId:" + codeId + " tag:" + tag + " type:" + type);
            return;
        }

        SsoMonitor.getInstance().postToMain(new ElementChangeTask(page.url, element, value));
    }

    private void notifyStateChanged(String url, CaptureMode source) {
        SsoMonitor.getInstance().postToMain(new StateChangeTask(url, source));
    }
}
