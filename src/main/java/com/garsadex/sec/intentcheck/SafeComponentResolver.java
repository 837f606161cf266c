package com.garsadex.sec.intentcheck;

import android.content.Intent;
import android.net.Uri;

/**
 * Tells which safe component an intent's data belongs to, by the authority of the redirected
 * media and download providers.
 */
public final class SafeComponentResolver {

    private SafeComponentResolver() {
    }

    public static ProviderSafeMode resolve(Intent intent) {
        Uri data = intent.getData();
        String authority = data != null ? data.getAuthority() : null;
        if ("com.garsadex.emm.providers.media".equals(authority)) {
            return ProviderSafeMode.SAFE_MEDIA_SERVICE;
        }
        if ("garsadex_downloads".equals(authority)) {
            return ProviderSafeMode.SAFE_DOWNLOADS;
        }
        return ProviderSafeMode.NONE;
    }
}
