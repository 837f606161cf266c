package com.garsadex.provider;

import android.content.ContentProviderClient;
import android.content.Context;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a client of another app's content provider open, so that provider's process stays
 * attached to this one.
 */
public final class ProviderUtils {

    private static final Map<String, ContentProviderClient> clients = new HashMap<String, ContentProviderClient>();

    private ProviderUtils() {
    }

    /**
     * Acquires a client for the provider with this authority unless one is held already; returns
     * false when no such provider is found.
     */
    public static synchronized boolean attach(Context context, String authority) {
        if (clients.containsKey(authority)) {
            return true;
        }
        ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(authority);
        if (client == null) {
            Log.warn("ProviderUtils", "provider not found: " + authority);
            return false;
        }
        clients.put(authority, client);
        return true;
    }
}
