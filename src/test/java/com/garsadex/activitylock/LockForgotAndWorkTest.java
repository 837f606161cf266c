package com.garsadex.activitylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvirex.hdcity.AppHost;
import com.garsadex.activity.EasyappUtilNonTransparent;
import com.garsadex.awork.AworkManager;
import com.garsadex.awork.WorkConfig;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.safeapp.ActivityLockManager;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.PasswordStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LockForgotAndWorkTest {

    /** Local lock (mode 0), locked: "forgot" clears the pattern and goes back to login; "switch user" does too. */
    @Test
    public void forgotPatternAndSwitchUserGoBackToLogin() throws Exception {
        SafeConfig cfg = SafeConfigManager.getInstance().getConfig();
        cfg.lockEnabled = true;
        LockConfigManager store = lockedLocal();

        LockActivity lock = startLock();
        click(lock, LocaleResources.resources.forgotPasswordText);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(lock::isFinishing, 5));
        store.loadConfig();
        assertNull(store.get("LockPassword", null));
        assertShowsLoginReason(lock);

        // the switch-user button is there when the VPN is on
        cfg.vpnEnabled = true;
        store = lockedLocal();
        lock = startLock();
        click(lock, LocaleResources.resources.switchUserText);
        assertTrue(AppHost.await(lock::isFinishing, 5));
        store.loadConfig();
        assertEquals("0125", store.get("LockPassword", null));
        assertShowsLoginReason(lock);
    }

    /** Local lock, locked: wrong patterns count the tries down; at 0 its alert clears the saved login and goes back to login. */
    @Test
    public void wrongPatternsToLimitClearSavedLogin() throws Exception {
        SafeConfigManager.getInstance().getConfig().lockEnabled = true;
        LockConfigManager store = lockedLocal();
        store.put("AuthFailedTimes", "3");
        store.saveConfig();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(PasswordStorage.save(app, true, "user", "secret"));

        LockActivity lock = startLock();
        View page = lock.findViewById(android.R.id.content);
        LockActivityTest.draw(page, 0, 3, 6, 7);
        assertTrue(showsText(page, String.format(LocaleResources.resources.wrongAttemptsLeft, 1)));
        LockActivityTest.draw(page, 0, 3, 6, 7);
        assertTrue(showsText(page, String.format(LocaleResources.resources.wrongAttemptsLeft, 0)));
        store.loadConfig();
        assertEquals("5", store.get("AuthFailedTimes", "0"));

        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(LocaleResources.resources.invalidMessage, shadowOf(failed).getMessage().toString());
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.await(lock::isFinishing, 5));
        assertNull(PasswordStorage.loadPassword(app));
        assertShowsLoginReason(lock);
    }

    /** aWork mode (activity lock version 2): not logged in / outside the work area warn; in it the pattern page shows. */
    @Test
    public void workLockWarnsUntilLoggedInAndInWorkArea() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AworkProvider.class, "com.garsadex.vpn.client.authinfo");
        AworkProvider.loggedIn = false;
        AworkProvider.inWorkArea = true;
        WorkConfig.setApplicationContext(app);
        WorkConfig.getInstance().initWork(true);
        ActivityLockManager.setAppContext2(app);
        ActivityLockManager.getInstance().updateLock(WorkConfig.getInstance(), 1, 0);
        initMonitor();

        Intent intent = new Intent(app, LockActivityForWork.class).putExtra("EasyApp.Lock.AuthType", 0);
        ActivityController<LockActivityForWork> c = Robolectric.buildActivity(LockActivityForWork.class, intent).setup();
        View page = c.get().findViewById(android.R.id.content);
        assertTrue(showsText(page, LocaleResources.resources.reloginText));
        click(c.get(), LocaleResources.resources.reloginButtonText);
        assertEquals("com.garsadex.vpn.ACTION_LOGIN_AWORK", shadowOf(c.get()).getNextStartedActivity().getAction());

        AworkProvider.loggedIn = true;
        AworkProvider.inWorkArea = false;
        c.pause().resume();
        assertTrue(showsText(page, LocaleResources.resources.warningText));

        AworkProvider.inWorkArea = true;
        c.pause().resume();
        assertTrue(showsText(page, LocaleResources.resources.lockHintPattern));
    }

    @After
    public void restore() throws Exception {
        SafeConfig cfg = SafeConfigManager.getInstance().getConfig();
        cfg.lockEnabled = false;
        cfg.vpnEnabled = false;
        ActivityLockManager.setAppContext2(RuntimeEnvironment.getApplication());
        ActivityLockManager.getInstance().updateLock(null, 0, 0);
        ActivityMonitor.getInstance().stop();
    }

    /** A recorded pattern and a locked local lock, as after the app went to the background too long. */
    private static LockConfigManager lockedLocal() throws Exception {
        LockConfigManager store = LockConfigManager.getInstance();
        store.init(RuntimeEnvironment.getApplication(), "locktest", false, false, true, null);
        store.clear();
        store.put("LockPassword", "0125");
        store.saveConfig();
        ActivityLockManager.setAppContext2(RuntimeEnvironment.getApplication());
        ActivityLockManager.getInstance().updateLock(null, 0, 0);
        initMonitor();
        LockLauncher.startLockScreenWithoutCheck();
        ActivityLockManager.getInstance().getLock().lock();
        return store;
    }

    private static void initMonitor() throws Exception {
        ActivityMonitor monitor = ActivityMonitor.getInstance();
        Field f = ActivityMonitor.class.getDeclaredField("registered");
        f.setAccessible(true);
        f.set(monitor, false);
        monitor.init(RuntimeEnvironment.getApplication(), WorkConfig.getInstance(),
                AworkManager.getInstance(RuntimeEnvironment.getApplication()),
                ActivityLockManager.getInstance().getLockBase());
    }

    private static LockActivity startLock() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class)
                .putExtra("EasyApp.Lock.AuthType", 0);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        assertTrue(!lock.isFinishing());
        return lock;
    }

    private static void assertShowsLoginReason(Activity lock) {
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(EasyappUtilNonTransparent.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("EasyApp.ShowMeReason", 0));
    }

    private static void click(Activity activity, String text) {
        View v = find(activity.findViewById(android.R.id.content), text);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean showsText(View v, String text) {
        return find(v, text) != null;
    }

    /**
     * Stand-in for aWork's provider. WorkConfig's and LockConfig's bundle keys are byte arrays this tree
     * keeps empty, so every answer stands under the one key "".
     */
    public static class AworkProvider extends ContentProvider {
        static boolean loggedIn;
        static boolean inWorkArea;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            if ("get_awork_version_info".equals(method)) {
                b.putInt("key.int.activity_lock_version", 2);
            } else if ("get_login_info".equals(method)) {
                b.putBoolean("", loggedIn);
            } else if ("get_lock_info".equals(method)) {
                b.putBoolean("", inWorkArea);
            } else {
                return null;
            }
            return b;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }
}
