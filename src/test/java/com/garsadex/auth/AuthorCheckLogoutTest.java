package com.garsadex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belvirex.hdcity.AppHost;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.EasyappUtilNonTransparent;
import com.garsadex.activity.LoginScreenHost;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.VpnAuthenticator;
import com.garsadex.ssl.vpn.common.AppFrontMonitor;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.UiStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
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

    /** From the app's start: the check that follows the login is refused, which logs out to the login screen. */
    @Test
    public void refusedCheckAfterTheLoginLogsOutToTheLoginScreen() throws Exception {
        Properties gateway = gatewayRefusingTheCheck();
        try {
            ActivityController<EasyappUtil> controller = loginScreen();
            LoginScreenHost.login(controller.get(), gateway.getProperty("user"), gateway.getProperty("password"));
            loggedOutToTheLoginScreen(controller.get());
            controller.destroy();
        } finally {
            System.clearProperty("SAUTH_FORWARD_PROPERTIES");
        }
    }

    /** No line answers the check's first selection: ReselectLineTask selects again a minute later. */
    @Test
    public void failedLineSelectionForTheCheckIsRetried() throws Exception {
        Properties gateway = gatewayRefusingTheCheck();
        SafeConfig config = SafeConfigManager.getInstance().getConfig();
        String shipped = config.vpnAddress;
        try {
            ActivityController<EasyappUtil> controller = loginScreen();
            // the gate keeps the line it selected at the start; the check's selection finds none
            config.vpnAddress = "127.0.0.1:1;127.0.0.1:2";
            LoginScreenHost.login(controller.get(), gateway.getProperty("user"), gateway.getProperty("password"));
            assertTrue(AppHost.await(AuthManager.getInstance()::isLoggedIn, 5));
            config.vpnAddress = shipped;
            // no line, no check: only a new selection, a minute on, reaches the gateway's check
            assertTrue(AppHost.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
                return !AuthManager.getInstance().isLoggedIn();
            }, 10));
            loggedOutToTheLoginScreen(controller.get());
            controller.destroy();
        } finally {
            config.vpnAddress = shipped;
            System.clearProperty("SAUTH_FORWARD_PROPERTIES");
        }
    }

    /** Of two started activities of one class, stopping the newer leaves the older in front. */
    @Test
    public void stoppingTheNewerOfTwoLikeActivitiesLeavesTheOlderInFront() {
        ReflectionHelpers.setField(AppFrontMonitor.getInstance(), "started", false);
        AppFrontMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> older = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> newer = Robolectric.buildActivity(Activity.class).setup();

        newer.pause().stop();
        assertSame(older.get(), AppFrontMonitor.getInstance().getTopActivity());
        newer.destroy();
        older.pause().stop().destroy();
    }

    /** The gateway stand-in's settings as shipped, read from the test's own copy that has it refuse the check. */
    private static Properties gatewayRefusingTheCheck() throws Exception {
        String shipped;
        try (InputStream in = AuthorCheckLogoutTest.class.getClassLoader().getResourceAsStream("sauth-forward.properties")) {
            shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String own = shipped.replace("author-check=pass", "author-check=refused");
        Path copy = Files.createTempFile("sauth-forward", ".properties");
        copy.toFile().deleteOnExit();
        Files.write(copy, own.getBytes(StandardCharsets.UTF_8));
        System.setProperty("SAUTH_FORWARD_PROPERTIES", copy.toString());
        Properties gateway = new Properties();
        gateway.load(new StringReader(own));
        return gateway;
    }

    /** The launcher's start up to the login screen, in a new process whose front monitor is not yet started. */
    private static ActivityController<EasyappUtil> loginScreen() throws Exception {
        ReflectionHelpers.setField(AppFrontMonitor.getInstance(), "started", false);
        Intent auth = LoginScreenHost.authIntent();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<EasyappUtil> controller = Robolectric.buildActivity(EasyappUtil.class, auth).setup();
        assertTrue(AppHost.await(() -> LoginScreenHost.shownButton(controller.get(), LocaleResources.resources.loginText) != null, 5));
        return controller;
    }

    /** The login ended at the inject-time expiry alert; the refused check logged out with its message and brought the login screen. */
    private static void loggedOutToTheLoginScreen(Activity gate) {
        assertTrue(AppHost.await(() -> !AuthManager.getInstance().isLoggedIn(), 5));
        assertEquals(UiStrings.text.mamExpired, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        Intent shown = shadowOf(gate).getNextStartedActivity();
        assertEquals(EasyappUtilNonTransparent.class.getName(), shown.getComponent().getClassName());
        assertEquals(1, shown.getIntExtra("EasyApp.ShowMeReason", 0));
        assertTrue(AppHost.await(() -> ShadowToast.showedToast(LocaleResources.resources.authCheckFailed), 5));
    }
}
