package com.belvirex.hdcity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
        Activity activity = AppHost.launch().get();
        assertTrue(AppHost.await(() -> AppHost.loadedUrl(activity) != null, 20));
        assertEquals("http://127.0.0.1:18080/hdcity/mobile", AppHost.loadedUrl(activity));
        assertEquals("7", AppUtils.getSysConfig("js-version"));
    }
}
