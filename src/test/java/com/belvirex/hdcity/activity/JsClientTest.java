package com.belvirex.hdcity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.belvirex.hdcity.AppHost;
import com.belvirex.hdcity.service.BaiduLocationService;
import com.belvirex.hdcity.service.MessageService;
import com.belvirex.hdcity.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class JsClientTest {
    private AppServer server;
    private MainActivity activity;
    private JsClient client;

    @Before
    public void setUp() throws Exception {
        server = new AppServer();
        activity = (MainActivity) AppHost.launchUserActivity().get();
        AppHost.await(() -> AppHost.loadedUrl(activity) != null, 20);
        client = (JsClient) AppHost.jsClient(activity);
    }

    @After
    public void tearDown() {
        MessageService.stopCheckingMsg(null);
        server.stop();
    }

    private Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void userTokenAndServerBinding() {
        client.webReady("");
        assertNull(client.getUserToken());
        client.webReady("tok1");
        AppHost.await(() -> false, 0);
        assertEquals("tok1", client.getUserToken());
        while (nextService() != null) { }
        client.setServerUrl("127.0.0.1:18080/hdcity");
        assertNull(client.getUserToken());
        assertEquals("http://127.0.0.1:18080/hdcity/", client.getServerUrl());
        assertTrue(AppHost.await(() -> "http://127.0.0.1:18080/hdcity/mobile".equals(AppHost.loadedUrl(activity)), 5));
        assertEquals("Android", client.getType());
        assertEquals("2.0.0", client.getVersion());
        assertEquals(client.getDeviceToken(), client.getDeviceToken());
    }

    /** The page's logout stops the location updates that webReady started. */
    @Test
    public void logoutStopsLocationUpdates() {
        client.webReady("tok3");
        AppHost.await(() -> false, 0);
        client.logout();
        List<String> stopped = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(BaiduLocationService.class.getName()));
    }

    @Test
    public void messageCheckingStartsAndStops() {
        while (nextService() != null) { }
        client.startCheckingMsg("tok2");
        Intent started = nextService();
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        org.robolectric.Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
        assertTrue(client.isCheckingMsg());
        client.stopCheckingMsg();
        assertTrue(AppHost.await(() -> !client.isCheckingMsg(), 5));
    }

    @Test
    public void locationIsHandedToThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(23.4);
        loc.setLongitude(113.2);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        org.robolectric.Robolectric.buildService(BaiduLocationService.class).create().startCommand(0, 1);
        // Robolectric's SystemClock.sleep takes no real time: let the service's fix arrive first
        assertTrue(AppHost.await(() -> BaiduLocationService.getLastLocation() != null, 5));
        client.getLocation(9);
        assertTrue(AppHost.lastJs(activity), AppHost.await(() -> AppHost.lastJs(activity) != null && AppHost.lastJs(activity).startsWith("app.getLocationCallback(9, 113.2, 23.4"), 10));
    }

    @Test
    public void dialogsShowTheirText() {
        client.hint("hello");
        AppHost.await(() -> false, 0);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        client.alert("careful");
        AppHost.await(() -> false, 0);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && "careful".equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));
    }

    private boolean installAsked;

    /** Whether the app has asked to install an apk (other started activities, such as permission requests, are passed over). */
    private boolean installAsked() {
        for (Intent i; !installAsked && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            installAsked = "application/vnd.android.package-archive".equals(i.getType());
        }
        return installAsked;
    }

    @Test
    public void updateDownloadsApkThenInstallsIt() {
        client.update("new.apk");
        android.widget.ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(com.belvirex.hdcity.R.id.progressBar1);
        assertTrue(AppHost.await(this::installAsked, 10));
        java.io.File apk = new java.io.File(android.os.Environment.getExternalStorageDirectory() + "/download", "new.apk");
        assertEquals(server.apk.length, apk.length());
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void cancelledUpdateInstallsNothingAndALaterOneDownloadsAgain() throws Exception {
        byte[] apk = server.apk;
        server.apk = new byte[32 * 1024 * 1024];
        // the server is busy sending another download, so the app's waits until it has been cancelled
        try (java.io.InputStream busy = new java.net.URL(AppUtils.getServerUrl() + AppUtils.getAppProp("url-download-apk")).openStream()) {
            client.update("new.apk");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            AppHost.await(() -> false, 0);
        }
        assertFalse(AppHost.await(this::installAsked, 3));
        server.apk = apk;
        updateDownloadsApkThenInstallsIt();
    }
}
