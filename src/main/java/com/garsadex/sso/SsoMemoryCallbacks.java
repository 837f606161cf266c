/*
 * Uses memory-trim notifications as a background signal. At TRIM_MEMORY_UI_HIDDEN or any higher
 * level, and only when the monitor has no live foreground activity, it refreshes the monitor's
 * items.
 */
package com.garsadex.sso;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.garsadex.bugreport.easyapp.logger.Log;

class SsoMemoryCallbacks implements ComponentCallbacks2 {

    final SsoMonitor monitor;

    SsoMemoryCallbacks(SsoMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onTrimMemory(int level) {
        if (level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            return;
        }
        // A foreground reference that is absent or cleared counts as being in the background.
        if (this.monitor.foregroundActivityRef != null &&
                this.monitor.foregroundActivityRef.get() != null) {
            return;
        }
        Log.info("SSOMonitor", "into background, reset sso timer");
        this.monitor.refreshItems();

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {
    }
}
