package com.garsadex.sec.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.IClipboard;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The app (HookedApplication) hooks the clipboard with the policy shipped in its settings: secure
 * apps share one clipboard among themselves, apart from the system clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardIsolationTest {

    @Test
    public void secureAppsShareTheirOwnClipboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        IClipboard clipboard = IClipboard.Stub.asInterface(cachedService("clipboard"));

        // another secure app copies: this app pastes it
        Intent copied = new Intent("com.garsadex.action.ACTION_SECURE_CLIPBOARD_CHANGED")
                .putExtra("extra_packagename", "com.example.secure");
        copied.setClipData(ClipData.newPlainText("text", "from a secure app"));
        app.sendBroadcast(copied, SecureClipboardService.SECURE_CLIPBOARD_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from a secure app", clipboard.getPrimaryClip(pkg, null, 0, 0).getItemAt(0).getText().toString());

        // this app copies: the other secure apps are told, and it pastes its own clip
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "secret"), pkg, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent told = sent.get(sent.size() - 1);
        assertEquals("com.garsadex.action.ACTION_SECURE_CLIPBOARD_CHANGED", told.getAction());
        assertEquals("secret", told.getClipData().getItemAt(0).getText().toString());
        assertEquals("secret", clipboard.getPrimaryClip(pkg, null, 0, 0).getItemAt(0).getText().toString());
        assertTrue(clipboard.hasClipboardText(pkg, null, 0, 0));
    }

    /** The service binder as a device's ServiceManager.getService returns it: from its cache first. */
    @SuppressWarnings("unchecked")
    private static IBinder cachedService(String name) throws Exception {
        Field cache = Class.forName("android.os.ServiceManager").getDeclaredField("sCache");
        cache.setAccessible(true);
        return ((Map<String, IBinder>) cache.get(null)).get(name);
    }
}
