/*
 * Hosts the app's single WebView and drives it. On creation it sets up the view, starts the music
 * service, and starts the message service when needed. It then asks the server for a script
 * version, clears the WebView cache if that version differs from the stored one, and loads the
 * main page. Script snippets are looked up by key in the app properties and run in the page
 * through runJs. Key presses, notification intents and errors all go through runJs or through
 * pageError, which loads the configured error page. MyWebViewClient sets the webViewLoaded flag,
 * loadMainUrl resets it, and a one-shot timer reads it to decide whether the load timed out. Media
 * picking and recording are passed to MainActiHelper, which also receives activity results.
 */
package com.belvirex.hdcity.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belvirex.hdcity.R;
import com.belvirex.hdcity.service.MessageService;
import com.belvirex.hdcity.service.MusicService;
import com.belvirex.hdcity.util.AppUtils;
import com.belvirex.hdcity.util.CommonUtils;
import com.belvirex.hdcity.util.HttpUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    private MainActiHelper actiHelper;
    private WebView webView;
    private boolean webViewLoaded = false;
    private int callbackId;
    private int imageMaxWH;
    private int imageMaxSize;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppUtils is initialised first because every step below reads its properties, token or
        // user agent.
        AppUtils.init(this);
        actiHelper = new MainActiHelper(this);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        webView = findViewById(R.id.webView1);
        initWebView();
        // The service is started only when a user token is stored and MessageService reports
        // itself in error.
        if (AppUtils.getUserToken() != null && MessageService.isInError()) {
            startService(new Intent(this, MessageService.class));
        }
        checkJsVersionAndLoadUrl();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        // LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale, so
        // checkJsVersionAndLoadUrl clears the cache when the server's script version changes.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // 允许使用JS
        webSettings.setJavaScriptEnabled(true);
        // 不保存表单数据
        webSettings.setSaveFormData(false);
        // 设置UA字符串
        webSettings.setUserAgentString(AppUtils.getUserAgent());
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setWebViewClient(new MyWebViewClient(this));
        // Page scripts reach the JsClient methods through the global name "client".
        webView.addJavascriptInterface(new JsClient(this), "client");
        webView.requestFocus(View.FOCUS_DOWN);
        initSound();
    }
    /**
     * 读取服务器上的js版本,如果和本地版本不一致，则清除缓存
     */
    public void checkJsVersionAndLoadUrl() {
        String url = AppUtils.getAppProp("url-get-js-version");
        CommonUtils.showLoadingDialog("正在连接服务器...", 1000L);
        HttpUtils.request(url, new HttpUtils.Callback() {
            @Override
            public void run(String jsVersion) {
                // 关闭加载框
                CommonUtils.closeLoadingDialog();
                String oldVersion = AppUtils.getSysConfig("js-version");

                // A null reply counts as a failed connection and shows the error page. Any
                // non-null reply loads the main page, whether or not the version changed.
                if (jsVersion != null){
                    if (!jsVersion.equals(oldVersion)) {
                        // The new version is saved before clearing, so the next start does not
                        // clear again. clearCache is posted to the UI thread before loadMainUrl
                        // posts its own Runnable, so the cache is cleared before the page loads.
                        AppUtils.setSysConfig("js-version", jsVersion);
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearCache(true);
                            }
                        });
                    }
                    loadMainUrl();
                } else {
                    pageError("连接超时");
                }
            }
        });
    }
    private void initSound() {
        CommonUtils.initRequestPermissions();
        AppUtils.initPermissions();
        Intent sit = new Intent(this, MusicService.class);
        Log.d("Music Service", "启动服务");
        startService(sit);
    }

    private void loadMainUrl() {
        // The flag is reset before loading so the timeout check cannot see a true left over from
        // an earlier page.
        setWebViewLoaded(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = getMainUrl();
                // With no stored server URL, the bind-server page is loaded instead.
                if (url == null) {
                    url = AppUtils.getAppProp("url-bind-server");
                }
                Log.d("读取后的url:", url);
                webView.loadUrl(url);
                // 连接服务器的处理
                if (!url.startsWith("file:")){
                    CommonUtils.showLoadingDialog("正在连接服务器...", 1000L);
                    // 读取配置的超时时间
                    long timeoutMillis = AppUtils.getLongProp("conn-timeout-seconds") * 1000L;
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The timer is cancelled inside its only task so its thread ends after
                            // one run.
                            timer.cancel();
                            // If onPageFinished has not marked the main page loaded by now,
                            // loading stops and the error page is shown.
                            if (!webViewLoaded) {
                                CommonUtils.closeLoadingDialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.stopLoading();
                                        pageError("连接超时");
                                    }
                                });
                            }
                        }
                    }, timeoutMillis);
                }
            }
        });
    }

    /**
     * 获取要连接的服务器主页面地址
     */
    String getMainUrl() {
        String url = AppUtils.getServerUrl();
        return url != null ? url + "mobile" : null;
    }

    @Override
    protected void onRestart() {
        AppUtils.cancelAllNotis();
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent is not updated here, so the new intent is handled directly.
        processNotiMsg(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // On the main page, Back is passed to the page's script. On the error page it
                // closes the activity; elsewhere it follows the WebView history.
                if (isLoadedSuccess()) {
                    runJs("js-back");
                } else if (isLoadedError()) {
                    finish();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                // Returning false without calling super keeps the system's default Back handling
                // from also running.
                return false;
            case KeyEvent.KEYCODE_MENU:
                runJs("js-toggle-menu");
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void pageError(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Wrapped in runOnUiThread so it can be called from HTTP callbacks and timer
                // threads.
                webView.loadUrl(AppUtils.getAppProp("url-error") + "?err=" + msg);
            }
        });
    }

    void pickPicture(int callbackId, String from, int maxCount) {
        actiHelper.pickPicture(callbackId, from, maxCount);
    }

    void pickVideo(int callbackId, String from) {
        actiHelper.pickVideo(callbackId, from);
    }

    void deletePickedVideo(String path) {
        actiHelper.deletePickedVideo(path);
    }

    void recordVideo(int callbackId) {
        actiHelper.recordVideo(callbackId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        actiHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 处理从通知进入App的消息
     */
    void processNotiMsg(Intent intent) {
        String msgJson = intent.getStringExtra("message");
        if (msgJson != null) {
            runJs("js-process-msg", msgJson);
            // The extra is removed so the same intent is not processed twice.
            intent.removeExtra("message");
        }
        // 清除所有通知
        AppUtils.cancelAllNotis();
    }

    /**
     * 调用Js方法显示文本信息
     */
    public void showError(String text) {
        runJsOnThread("js-error", text);
    }

    /**
     * 运行js
     */
    public void runJs(String jsKey, Object... args) {
        String js = AppUtils.getAppProp(jsKey, args);

        // A key with no configured script does nothing.
        if (js == null){ // 配置文件没有jsKey对应的配置
            return;
        }
        // 将script里的换行符转义
        js = js.replace("\n", "\\n");
        Log.d("belvirex", js.length() > 200 ? js.substring(0, 200) + "..." : js);
        // evaluateJavascript exists from KITKAT (API 19). Older versions run the script as a
        // javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    /**
     * runJs touches the WebView, so callers on other threads use this method to post it to the UI
     * thread.
     */
    public void runJsOnThread(final String jsKey, final Object... args) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runJs(jsKey, args);
            }
        });
    }

    /**
     * 设置主页面是否已加载完
     */
    void setWebViewLoaded(boolean loaded) {
            this.webViewLoaded = loaded;
    }

    /**
     * 主页面是否加载成功
     */
    private boolean isLoadedSuccess() {
        // An exact match is required, so a redirect or an added query string makes this false.
        return webView.getUrl() != null && webView.getUrl().equals(getMainUrl());
    }

    private boolean isLoadedError() {
        // A prefix match, so the error page with its ?err= query still counts.
        return webView.getUrl() != null && webView.getUrl().startsWith(AppUtils.getAppProp("url-error"));
    }
}
