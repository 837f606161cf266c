package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvirex.hdcity.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The toast queue the login gate posts its notices through. */
@RunWith(RobolectricTestRunner.class)
public class GateDialogsTest {

    @Test
    public void queuedToastsShowOneAfterAnother() throws Exception {
        int before = ShadowToast.shownToastCount();
        ToastQueue queue = ToastQueue.getInstance();
        queue.show(RuntimeEnvironment.getApplication(), "first", 300L);
        queue.show(RuntimeEnvironment.getApplication(), "second", 300L);

        // the worker shows the first at once and holds the second back for the hold time
        assertTrue(AppHost.await(() -> ShadowToast.shownToastCount() > before, 5));
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertTrue(AppHost.await(() -> ShadowToast.shownToastCount() == before + 2, 5));
        assertEquals("second", ShadowToast.getTextOfLatestToast());
    }
}
