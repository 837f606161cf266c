package com.garsadex.activitylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsadex.activitylock.view.LockPatternView;
import com.garsadex.ssl.safeapp.ActivityLockManager;
import com.garsadex.ssl.vpn.common.LocaleResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    /** AuthType 1, as EasyappUtil opens it after the first login: a pattern is drawn twice and handed back. */
    @Test
    public void recordsPatternDrawnTwiceAndRefusesShortOne() {
        LockConfigManager store = LockConfigManager.getInstance();
        store.init(RuntimeEnvironment.getApplication(), "locktest", false, false, true, null);
        store.clear();
        store.saveConfig();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class)
                .putExtra("EasyApp.Lock.AuthType", 1);
        LockActivity activity = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        View page = activity.findViewById(android.R.id.content);

        draw(page, 0, 1, 2);
        assertTrue(showsText(page, LocaleResources.resources.patternTooShortHint));

        draw(page, 0, 1, 2, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(showsText(page, LocaleResources.resources.confirmPatternHint));
        assertFalse(activity.isFinishing());

        draw(page, 0, 1, 2, 5);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("0125", shadowOf(activity).getResultIntent().getStringExtra("EasyApp.Lock.AuthPassword"));
    }

    /** AuthType 0 at start-up: a wrong pattern counts down the attempts left, the right one unlocks. */
    @Test
    public void wrongPatternCountsDownAndRightPatternUnlocks() {
        LockConfigManager store = LockConfigManager.getInstance();
        store.init(RuntimeEnvironment.getApplication(), "locktest", false, false, true, null);
        store.clear();
        store.put("LockPassword", "0125");
        store.saveConfig();
        ActivityLockManager.setAppContext2(RuntimeEnvironment.getApplication());
        ActivityLockManager.getInstance().updateLock(null, 0, 0);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class)
                .putExtra("EasyApp.Lock.AuthType", 0)
                .putExtra("EasyApp.Lock.StartupAuth", true);
        LockActivity activity = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        View page = activity.findViewById(android.R.id.content);

        draw(page, 0, 3, 6, 7);
        assertTrue(showsText(page, String.format(LocaleResources.resources.wrongAttemptsLeft, 4)));
        store.loadConfig();
        assertEquals("1", store.get("AuthFailedTimes", "0"));
        assertFalse(activity.isFinishing());

        draw(page, 0, 1, 2, 5);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        store.loadConfig();
        assertEquals("0", store.get("AuthFailedTimes", "0"));
    }

    /** Draws the dots (row * 3 + column) on the page's grid with one finger. */
    static void draw(View page, int... dots) {
        LockPatternView grid = find(page, LockPatternView.class);
        if (grid.getWidth() == 0) {
            grid.layout(0, 0, 310, 310);
        }
        float cellW = (grid.getWidth() - 10) / 3f;
        float cellH = (grid.getHeight() - 10) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = 5 + cellW * (dots[i] % 3 + 0.5f);
            float y = 5 + cellH * (dots[i] / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
            if (i == dots.length - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean showsText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (showsText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
