package com.garsadex.classloaderhook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garsadex.activity.EasyappUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HookedActivityGateTest {

    private HookedActivity first;

    @Test
    public void secondLaunchQuitsWhilePendingAndBringsAliveAuthToFront() {
        // the launcher's start waits for its enter animation with the auth launch pending
        first = launch();
        assertTrue(StartupManager.getInstance().isAuthPending());
        assertNull(shadowOf(first).getNextStartedActivity());

        // a second launch meanwhile quits at once and starts nothing
        HookedActivity second = launch();
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());

        // the wait runs out: the first one starts the auth activity
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent auth = shadowOf(first).getNextStartedActivity();
        assertNotNull(auth);
        assertEquals(EasyappUtil.class.getName(), auth.getComponent().getClassName());

        // with the auth launch under way, a further launch starts nothing and brings the auth task forward
        HookedActivity third = launch();
        assertTrue(third.isFinishing());
        assertNull(shadowOf(third).getNextStartedActivity());
        assertEquals(android.R.anim.slide_in_left, shadowOf(third).getPendingTransitionEnterAnimationResourceId());
    }

    @After
    public void tearDown() {
        // the auth activity never comes up here: its finished trampoline stands in for its end
        StartupManager manager = StartupManager.getInstance();
        manager.setAuthPending(false);
        if (first != null) {
            manager.onAuthDestroyed(first);
        }
        manager.resetLaunchInfo();
    }

    private static HookedActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication().getPackageName(), HookedActivity.class.getName());
        return Robolectric.buildActivity(HookedActivity.class, launch).setup().get();
    }
}
