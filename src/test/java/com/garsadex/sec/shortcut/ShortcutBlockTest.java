package com.garsadex.sec.shortcut;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.IShortcutService;
import android.content.pm.ParceledListSlice;
import android.content.pm.ShortcutInfo;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

/**
 * With shortcutBlockEnabled in its settings the app hooks the shortcut service at start (HookedApplication):
 * dynamic shortcuts it adds or sets never reach the system, though the app is told they did.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutBlockTest {

    @Test
    public void dynamicShortcutsAreKeptFromTheSystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutInfo info = new ShortcutInfo.Builder(app, "s1").setShortLabel("s1")
                .setIntent(new Intent(Intent.ACTION_VIEW)).build();
        ParceledListSlice<ShortcutInfo> list = new ParceledListSlice<>(Collections.singletonList(info));

        // the host's service takes no shortcut here: it answers false
        assertFalse(service().addDynamicShortcuts(app.getPackageName(), list, 0));

        new ShortcutServiceManager().hookShortcutService(app);
        assertTrue(service().addDynamicShortcuts(app.getPackageName(), list, 0));
        assertTrue(service().setDynamicShortcuts(app.getPackageName(), list, 0));
    }

    /** The service as a device's ShortcutManager gets it: ServiceManager.getService, from its cache first. */
    @SuppressWarnings("unchecked")
    private static IShortcutService service() throws Exception {
        Field cache = Class.forName("android.os.ServiceManager").getDeclaredField("sCache");
        cache.setAccessible(true);
        IBinder binder = ((Map<String, IBinder>) cache.get(null)).get("shortcut");
        if (binder == null) {
            binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class)
                    .invoke(null, "shortcut");
        }
        return IShortcutService.Stub.asInterface(binder);
    }
}
