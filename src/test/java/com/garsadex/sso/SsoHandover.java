package com.garsadex.sso;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/** The SSO monitor as a new process has it, and SSO info handed to it at login; shared by the SSO fill tests. */
public final class SsoHandover {

    private SsoHandover() {
    }

    /** A new process: the monitor singleton is not yet bound to this test's application. */
    public static void freshMonitor(SsoMonitor monitor) throws Exception {
        Field initialized = SsoMonitor.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(monitor, false);
        monitor.init(RuntimeEnvironment.getApplication());
        monitor.setRequestRecording(false);
        monitor.reset();
    }

    /** The SSO info as fetched, parsed and handed to the monitor. */
    public static void handOver(SsoMonitor monitor, String info) {
        ArrayList<SsoItem> items = new SsoFetcher(2, "https://127.0.0.1", null).parseSsoInfo(null, info);
        HashMap<String, String> raw = new HashMap<String, String>();
        raw.put("test", info);
        HashMap<String, ArrayList<SsoItem>> resolved = new HashMap<String, ArrayList<SsoItem>>();
        resolved.put("test", items);
        monitor.updateSsoInfo(new SsoInfoSnapshot(null, raw, resolved));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
