package com.garsadex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Process;

import com.belvirex.hdcity.AppHost;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.provider.client.SecureOperationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SecureOperationProviderTest {

    @Test
    public void answersItsClientsAndClearsDataOnlyForTheWorkApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String authority = app.getPackageName() + ".emm.provider.secure_operation";
        // the client reaches the provider the manifest declares under that authority
        SecureOperationClient.requestAutoLogin(app, app.getPackageName());
        ContentProvider provider = ShadowContentResolver.getProvider(Uri.parse("content://" + authority));
        assertTrue(provider instanceof SecureOperationProvider);
        Bundle signatures = call(provider, authority, app.getPackageName(), "get_signatures");
        assertNotNull(signatures);
        assertTrue(signatures.containsKey("signatures"));

        File stored = new File(app.getFilesDir(), "secure.dat");
        try (FileOutputStream out = new FileOutputStream(stored)) {
            out.write(1);
        }
        // two other apps on the device: some app, and the work app the provider answers
        install("com.example.other", 10101);
        install("com.garsadex.vpn.client.awork", 10102);
        SafeConfig config = SafeConfigManager.getInstance().getConfig();
        boolean allowed = config.allowClearSecureData;
        config.allowClearSecureData = true;
        try {
            // another app is refused and the data stays
            assertNull(call(provider, authority, "com.example.other", "clear_secure_data"));
            assertTrue(stored.exists());
            // the work app is answered at once and the data goes shortly after
            Bundle reply = call(provider, authority, "com.garsadex.vpn.client.awork", "clear_secure_data");
            assertEquals("clear_received_true", reply.getString("clear_secure_data_received"));
            assertTrue(AppHost.await(() -> !stored.exists(), 5));
        } finally {
            config.allowClearSecureData = allowed;
            stored.delete();
        }
    }

    /** A call as it arrives from the named package through the provider's binder. */
    private static Bundle call(ContentProvider provider, String authority, String caller, String method)
            throws Exception {
        int uid = RuntimeEnvironment.getApplication().getPackageManager().getPackageUid(caller, 0);
        ShadowBinder.setCallingUid(uid);
        try {
            AttributionSource source = new AttributionSource.Builder(uid).setPackageName(caller).build();
            return provider.getIContentProvider().call(source, authority, method, null, null);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    private static void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
