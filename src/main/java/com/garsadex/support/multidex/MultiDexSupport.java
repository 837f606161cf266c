package com.garsadex.support.multidex;

import android.content.Context;

import com.garsadex.bugreport.easyapp.logger.Log;

/**
 * Installs the app's secondary dex files through the support library's MultiDex when the app
 * carries it.
 */
public final class MultiDexSupport {

    private MultiDexSupport() {
    }

    public static void install(Context context) {
        try {
            Class<?> multiDex = Class.forName("android.support.multidex.MultiDex");
            multiDex.getMethod("install", Context.class).invoke(null, context);
        } catch (ClassNotFoundException e) {
            Log.info("MultiDexSupport", "no MultiDex in this app");
        } catch (Exception e) {
            Log.error("MultiDexSupport", "MultiDex.install failed", e);
        }
    }
}
