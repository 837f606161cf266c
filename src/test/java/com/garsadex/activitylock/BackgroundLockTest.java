package com.garsadex.activitylock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;

import com.belvirex.hdcity.AppHost;
import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthManager;
import com.garsadex.awork.AworkManager;
import com.garsadex.awork.WorkConfig;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.safeapp.ActivityLockManager;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.VpnAuthenticator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;

/**
 * The lock reads System.currentTimeMillis(); Robolectric's clock drives it because robolectric.properties
 * lists com.garsadex.activitylock under instrumentedPackages (one setting for all tests: one sandbox).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLockTest {

    /** Mode 0 with a recorded pattern: back within the timeout the app carries on, back after it LockActivity starts. */
    @Test
    public void returnAfterLockTimeoutStartsLockActivity() throws Exception {
        joinLock();

        // any screen of the app (the user activity's own threads would move the test clock)
        ActivityController<Activity> user = Robolectric.buildActivity(Activity.class).setup();
        awayFor(user, Duration.ofMinutes(2));
        assertFalse(lockStarted(user.get()));

        awayFor(user, Duration.ofMinutes(11));
        assertTrue(lockStarted(user.get()));
    }

    /**
     * Screen-off broadcast and a UI_HIDDEN trim each mark the app as left: the return still waits for the
     * lock timeout (no lock within it), and after it either mark alone starts LockActivity.
     */
    @Test
    public void screenOffOrTrimMemoryMarkReturnForLock() throws Exception {
        ActivityMonitor monitor = joinLock();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Activity> user = Robolectric.buildActivity(Activity.class).setup();

        user.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(monitor.screenOff);
        user.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lockStarted(user.get()));

        user.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        monitor.inBackground = false; // only the screen-off mark, not the foreground tracker's
        user.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lockStarted(user.get()));

        ActivityLockManager.getInstance().getLock().setLocked(false).reset(); // as LockActivity's unlock
        user.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        monitor.resetBackgroundState(); // only the trim mark, not the foreground tracker's
        HookedApplication.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(monitor.inBackground);
        user.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lockStarted(user.get()));
    }

    /** A recorded pattern, a login, and the lock joined to this test's application. */
    private static ActivityMonitor joinLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a new process: nothing joined to an earlier test's application
        ActivityMonitor monitor = ActivityMonitor.getInstance();
        reset(monitor, ActivityMonitor.class, "registered", false);
        monitor.authActivitiesByTask.clear();
        monitor.activities.clear();
        reset(null, ForegroundTracker.class, "instance", null);
        SafeConfigManager.getInstance().getConfig().lockEnabled = true;
        LockConfigManager store = LockConfigManager.getInstance();
        store.init(app, "locktest", false, false, true, null);
        store.clear();
        store.put("LockPassword", "0125");
        store.saveConfig();
        login();

        // as EasyappUtil.prepareVpnConnection and startKeepAliveServices join the lock
        ActivityLockManager.setAppContext2(app);
        ActivityLockManager.getInstance().updateLock(WorkConfig.getInstance(), 0, 0);
        monitor.init(app, WorkConfig.getInstance(), AworkManager.getInstance(app),
                ActivityLockManager.getInstance().getLockBase());
        LockLauncher.startLockScreenWithoutCheck();
        return monitor;
    }

    @After
    public void lockSettingOff() throws Exception {
        SafeConfigManager.getInstance().getConfig().lockEnabled = false;
        ActivityMonitor.getInstance().stop();
        // the lock this test's return started is not carried into the next test
        ActivityLockManager.getInstance().getLock().setLocked(false).reset();
        // the tracker joined to this test's application: the next application starts its own
        reset(null, ForegroundTracker.class, "instance", null);
    }

    private static void reset(Object owner, Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static void awayFor(ActivityController<? extends Activity> user, Duration away) {
        user.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(away);
        user.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean lockStarted(Activity activity) {
        boolean found = false;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            found |= i.getComponent() != null && LockActivity.class.getName().equals(i.getComponent().getClassName());
        }
        return found;
    }

    /** A VPN login against the gateway stand-in, as the app's start makes before the lock is joined. */
    private static void login() throws Exception {
        Properties gateway = new Properties();
        try (InputStream in = BackgroundLockTest.class.getClassLoader().getResourceAsStream("sauth-forward.properties")) {
            gateway.load(in);
        }
        final boolean[] inited = new boolean[1];
        AuthManager manager = AuthManager.getInstance();
        manager.reset();
        manager.addListener(new AuthCallback() {
            @Override
            public boolean onInitSuccess(AuthManager m) {
                return inited[0] = true;
            }
        });
        assertTrue(manager.startVpnInit(gateway.getProperty("gateway-address"),
                Integer.parseInt(gateway.getProperty("gateway-port"))));
        assertTrue(AppHost.await(() -> inited[0], 5));
        VpnAuthenticator vpn = manager.getVpnSession();
        vpn.setLoginParam(AuthKeys.USER_NAME, gateway.getProperty("user"));
        vpn.setLoginParam(AuthKeys.PASSWORD, gateway.getProperty("password"));
        assertTrue(vpn.vpnLogin(1));
        assertTrue(AppHost.await(manager::isLoggedIn, 5));
    }
}
