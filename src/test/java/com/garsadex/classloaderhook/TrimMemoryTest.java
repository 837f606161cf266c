package com.garsadex.classloaderhook;

import static org.junit.Assert.assertEquals;

import android.content.ComponentCallbacks2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrimMemoryTest {

    @Test
    public void trimMemoryLevelsReachTheRegisteredListener() {
        HookedApplication app = (HookedApplication) RuntimeEnvironment.getApplication();
        List<Integer> levels = new ArrayList<>();
        app.addTrimMemoryListener(levels::add);

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);

        assertEquals(List.of(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_COMPLETE), levels);
    }
}
