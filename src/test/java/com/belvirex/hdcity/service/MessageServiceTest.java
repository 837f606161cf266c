package com.belvirex.hdcity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.belvirex.hdcity.AppHost;
import com.belvirex.hdcity.activity.JsClient;
import com.belvirex.hdcity.activity.MainActivity;
import com.belvirex.hdcity.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    private AppServer server;
    private ActivityController<MainActivity> controller;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = new AppServer();
        controller = (ActivityController<MainActivity>) AppHost.launchUserActivity();
        AppHost.await(() -> AppHost.loadedUrl(controller.get()) != null, 20);
    }

    @After
    public void tearDown() {
        MessageService.stopCheckingMsg(null);
        server.stop();
    }

    /** The notification the message service posts for the user's new server message. */
    private Notification notifiedMessage(NotificationManager nm) {
        AppUtils.setUserToken("u1");
        AppUtils.setSysConfig("msg-last-time", 100);
        server.addMessage("u1", 200, "title1", "body1");
        server.addMessage("u2", 300, "other", "not mine");
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        assertTrue(AppHost.await(() -> shadowOf(nm).getAllNotifications().size() == 1, 10));
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void serverMessageBecomesNotificationThatOpensInPage() {
        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = notifiedMessage(nm);
        assertEquals("title1", shadowOf(n).getContentTitle().toString());
        assertEquals("200", AppUtils.getSysConfig("msg-last-time"));

        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        controller.newIntent(opened);
        assertTrue(AppHost.lastJs(controller.get()).startsWith("app.processMsg({\"title\":\"title1\""));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void messageOpeningAColdStartIsProcessedOnce() throws Exception {
        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent opened = shadowOf(notifiedMessage(nm).contentIntent).getSavedIntent();
        MainActivity cold = (MainActivity) AppHost.launchUserActivity(opened).get();
        assertTrue(AppHost.await(() -> AppHost.loadedUrl(cold) != null, 20));
        JsClient client = (JsClient) AppHost.jsClient(cold);
        client.webReady("u1");
        assertTrue(AppHost.await(() -> String.valueOf(AppHost.lastJs(cold)).startsWith("app.processMsg("), 5));
        cold.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // the page is ready again (a reload): the message was handled already
        client.webReady("u1");
        AppHost.await(() -> false, 0);
        assertEquals("app.toggleMenu()", AppHost.lastJs(cold));
    }

    @Test
    public void networkChangeReachesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.await(() -> false, 0);
        assertFalse(AppUtils.isNetworkAvailable);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.await(() -> false, 0);
        assertTrue(AppUtils.isNetworkAvailable);
    }
}
