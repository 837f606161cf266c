package com.garsadex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belvirex.hdcity.AppHost;
import com.garsadex.activity.EasyappUtilNonTransparent;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.VpnAuthenticator;
import com.garsadex.ssl.vpn.common.AppFrontMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Properties;

/** A failed authorization check logs the VPN session out and brings the login screen to the front. */
@RunWith(RobolectricTestRunner.class)
public class AuthorCheckLogoutTest {

    @Test
    public void failedCheckLogsOutAndShowsTheLoginScreen() throws Exception {
        Properties gateway = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("sauth-forward.properties")) {
            gateway.load(in);
        }
        AuthManager manager = AuthManager.getInstance();
        assertTrue(manager.startVpnInit(gateway.getProperty("gateway-address"),
                Integer.parseInt(gateway.getProperty("gateway-port"))));
        VpnAuthenticator vpn = manager.getVpnSession();
        vpn.setLoginParam(AuthKeys.USER_NAME, gateway.getProperty("user"));
        vpn.setLoginParam(AuthKeys.PASSWORD, gateway.getProperty("password"));
        assertTrue(vpn.vpnLogin(1));
        assertTrue(AppHost.await(manager::isLoggedIn, 5));

        // the app in front, as the front monitor sees it in this test's application
        ReflectionHelpers.setField(AppFrontMonitor.getInstance(), "started", false);
        AppFrontMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> front = Robolectric.buildActivity(Activity.class).setup();

        // the gateway's check answer: 0 is a failure that ends the session
        AuthorManager author = AuthorManagerHolder.instance;
        author.context = RuntimeEnvironment.getApplication();
        author.handler.obtainMessage(0, 0, 0).sendToTarget();
        assertTrue(AppHost.await(() -> !manager.isLoggedIn(), 5));

        assertTrue(author.loggedOut);
        assertFalse(author.inLogoutActivity);
        Intent shown = shadowOf(front.get()).getNextStartedActivity();
        assertEquals(EasyappUtilNonTransparent.class.getName(), shown.getComponent().getClassName());
        assertEquals(1, shown.getIntExtra("EasyApp.ShowMeReason", 0));
        front.pause().stop().destroy();
    }
}
