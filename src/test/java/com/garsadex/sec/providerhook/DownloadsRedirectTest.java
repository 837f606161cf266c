package com.garsadex.sec.providerhook;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garsadex.sec.network.NetworkIsolateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import stubs.DownloadsProviders;

/**
 * The provider hook the app installs at start (ContentProviderHook.install): while the policy asks for a
 * secure network, the app's download queries go to the secure downloads app, and are refused (answered
 * empty) when that app is not there; otherwise they reach the system's downloads provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsRedirectTest {

    @Test
    public void downloadsGoToTheSecureAppOnlyWhileTheSecureNetworkIsRequired() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DownloadsProviders.System.class, "downloads");
        hostAnswersProviderLookups();
        ContentProviderHook.install(app);
        NetworkIsolateManager.getInstance().setSecureNetworkEnabled(true);

        // no secure downloads app: refused
        assertEquals(null, first(query(acquire("downloads"))));

        Robolectric.setupContentProvider(DownloadsProviders.Secure.class, "garsadex_downloads");
        Object downloads = acquire("downloads");
        assertEquals("secure", first(query(downloads)));

        NetworkIsolateManager.getInstance().setSecureNetworkEnabled(false);
        assertEquals("system", first(query(downloads)));
    }

    /** The first row's "from", null for no row. */
    private static String first(Cursor cursor) {
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The app's provider as a device's ActivityThread.acquireProvider gets it: from ActivityManager.getService(). */
    private static Object acquire(String authority) throws Exception {
        Object am = activityManager();
        for (Method m : am.getClass().getMethods()) {
            if (m.getName().equals("getContentProvider")) {
                Object holder = m.invoke(am, null, RuntimeEnvironment.getApplication().getPackageName(), authority, 0, true);
                return holder.getClass().getField("provider").get(holder);
            }
        }
        throw new AssertionError("no getContentProvider");
    }

    /** IContentProvider.query(attributionSource, uri, projection, queryArgs, cancellationSignal). */
    private static Cursor query(Object provider) throws Exception {
        for (Method m : provider.getClass().getMethods()) {
            if (m.getName().equals("query")) {
                return (Cursor) m.invoke(provider, RuntimeEnvironment.getApplication().getAttributionSource(),
                        Uri.parse("content://downloads/my_downloads"), null, new Bundle(), null);
            }
        }
        throw new AssertionError("no query");
    }

    private static Object activityManager() throws Exception {
        Field singleton = Class.forName("android.app.ActivityManager").getDeclaredField("IActivityManagerSingleton");
        singleton.setAccessible(true);
        Object s = singleton.get(null);
        Method get = Class.forName("android.util.Singleton").getDeclaredMethod("get");
        get.setAccessible(true);
        return get.invoke(s);
    }

    /**
     * Under the app's hooks, the host answers getContentProvider as a device's ActivityManagerService does:
     * a ContentProviderHolder for the installed provider of that authority (none: null).
     */
    private static void hostAnswersProviderLookups() throws Exception {
        Field singleton = Class.forName("android.app.ActivityManager").getDeclaredField("IActivityManagerSingleton");
        singleton.setAccessible(true);
        Object s = singleton.get(null);
        Field instance = Class.forName("android.util.Singleton").getDeclaredField("mInstance");
        instance.setAccessible(true);
        final Object under = activityManager();
        final Class<?> iam = Class.forName("android.app.IActivityManager");
        instance.set(s, Proxy.newProxyInstance(iam.getClassLoader(), new Class<?>[] {iam}, (p, m, args) -> {
            if (!m.getName().equals("getContentProvider")) {
                return m.invoke(under, args);
            }
            final ContentProvider provider = ShadowContentResolver.getProvider(Uri.parse("content://" + args[2]));
            if (provider == null) {
                return null;
            }
            ProviderInfo info = new ProviderInfo();
            info.authority = (String) args[2];
            Class<?> holderClass = Class.forName("android.app.ContentProviderHolder");
            Object holder = holderClass.getConstructor(ProviderInfo.class).newInstance(info);
            Class<?> icp = Class.forName("android.content.IContentProvider");
            holderClass.getField("provider").set(holder, Proxy.newProxyInstance(icp.getClassLoader(), new Class<?>[] {icp},
                    (pp, mm, a) -> mm.getName().equals("query")
                            ? provider.query((Uri) a[1], (String[]) a[2], (Bundle) a[3], null) : null));
            return holder;
        }));
    }
}
