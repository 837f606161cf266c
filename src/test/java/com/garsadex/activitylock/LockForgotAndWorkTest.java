package com.garsadex.activitylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvirex.hdcity.AppHost;
import com.garsadex.activity.EasyappUtilNonTransparent;
import com.garsadex.activitylock.model.LockModel;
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
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import stubs.AworkAuthInfoProvider;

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

    /** Local lock: the freeze at the limit of wrong patterns lasts its minute; two minutes on, the right pattern unlocks. */
    @Test
    public void freezeAtTheLimitEndsAfterItsMinute() throws Exception {
        SafeConfigManager.getInstance().getConfig().lockEnabled = true;
        LockConfigManager store = lockedLocal();
        store.put("AuthFailedTimes", "5");
        store.put("LastFrozenTime", Long.toString(ShadowSystem.currentTimeMillis()));
        store.saveConfig();
        LockModel lock = ActivityLockManager.getInstance().getLockBase();
        assertFalse(lock.unlock("0125"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(lock.unlock("0125"));
    }

    /** aWork mode (activity lock version 2): not logged in / outside the work area warn; in it the pattern page shows. */
    @Test
    public void workLockWarnsUntilLoggedInAndInWorkArea() throws Exception {
        // a device's clock is far past the first minute of its epoch (Robolectric's starts near it)
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AworkAuthInfoProvider.class, AworkAuthInfoProvider.AUTHORITY);
        answerAwork(false, true);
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

        answerAwork(true, false);
        c.pause().resume();
        assertTrue(showsText(page, LocaleResources.resources.warningText));

        answerAwork(true, true);
        c.pause().resume();
        assertTrue(showsText(page, LocaleResources.resources.lockHintPattern));
    }

    /** aWork mode, aWork logged in to this gateway, locked in the work area: a return to a screen of the app starts the work lock. */
    @Test
    public void returnInWorkModeStartsWorkLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AworkAuthInfoProvider.class, AworkAuthInfoProvider.AUTHORITY);
        answerAwork(true, true);
        Bundle vpnUrl = new Bundle();
        vpnUrl.putString("", SafeConfigManager.getInstance().getConfig().vpnAddress);
        AworkAuthInfoProvider.answers.put("get_all_vpn_url", vpnUrl);
        WorkConfig.setApplicationContext(app);
        WorkConfig.getInstance().initWork(true);
        assertEquals(1, WorkConfig.getInstance().getLoginType());
        ActivityLockManager.setAppContext2(app);
        ActivityLockManager.getInstance().updateLock(WorkConfig.getInstance(), 1, 2);
        initMonitor();

        ActivityController<Activity> user = Robolectric.buildActivity(Activity.class).setup();
        user.pause().resume();
        Intent next = shadowOf(user.get()).getNextStartedActivity();
        assertEquals(LockActivityForWork.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @After
    public void restore() throws Exception {
        AworkAuthInfoProvider.answers.keySet().removeAll(java.util.Arrays.asList("get_awork_version_info", "get_login_info", "get_lock_info", "get_all_vpn_url"));
        WorkConfig.getInstance().initWork(true);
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

    /** aWork's answers. WorkConfig's and LockConfig's bundle keys are byte arrays this tree keeps empty, so each stands under "". */
    private static void answerAwork(boolean loggedIn, boolean inWorkArea) {
        Bundle version = new Bundle();
        version.putInt("key.int.activity_lock_version", 2);
        AworkAuthInfoProvider.answers.put("get_awork_version_info", version);
        Bundle login = new Bundle();
        login.putBoolean("", loggedIn);
        AworkAuthInfoProvider.answers.put("get_login_info", login);
        Bundle lock = new Bundle();
        lock.putBoolean("", inWorkArea);
        AworkAuthInfoProvider.answers.put("get_lock_info", lock);
    }
}
