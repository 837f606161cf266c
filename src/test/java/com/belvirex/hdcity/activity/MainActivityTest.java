package com.belvirex.hdcity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.belvirex.hdcity.AppHost;
import com.belvirex.hdcity.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = new AppServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startLoadsBindPageAndKeepsJsVersion() throws Exception {
        server.jsVersion = "7";
        Activity activity = AppHost.launchUserActivity().get();
        assertTrue(AppHost.await(() -> AppHost.loadedUrl(activity) != null, 20));
        assertEquals("http://127.0.0.1:18080/hdcity/mobile", AppHost.loadedUrl(activity));
        assertEquals("7", AppUtils.getSysConfig("js-version"));
    }

    @Test
    public void serverNotAnsweringShowsErrorPageAndBackThereFinishes() throws Exception {
        server.stop();
        Activity activity = AppHost.launchUserActivity().get();
        assertTrue(AppHost.await(() -> AppHost.loadedUrl(activity) != null, 20));
        assertEquals("http://127.0.0.1:18080/hdcity/error?err=连接超时", AppHost.loadedUrl(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        server = new AppServer();
    }

    @Test
    public void errorPageClearsTheHistory() throws Exception {
        Activity activity = AppHost.launchUserActivity().get();
        assertTrue(AppHost.await(() -> AppHost.loadedUrl(activity) != null, 20));
        ((JsClient) AppHost.jsClient(activity))._mainPageError();
        assertTrue(AppHost.await(() -> AppHost.loadedUrl(activity).contains("/error?err="), 5));
        WebView web = activity.findViewById(com.belvirex.hdcity.R.id.webView1);
        // the renderer reports the error page as loaded
        shadowOf(web).getWebViewClient().onPageFinished(web, AppHost.loadedUrl(activity));
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void backAndMenuRunTheirScriptsOnMainPage() throws Exception {
        Activity activity = AppHost.launchUserActivity().get();
        assertTrue(AppHost.await(() -> AppHost.loadedUrl(activity) != null, 20));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("app.back()", AppHost.lastJs(activity));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("app.toggleMenu()", AppHost.lastJs(activity));
    }
}
