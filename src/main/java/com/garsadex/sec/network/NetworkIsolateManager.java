/*
 * Process-wide singleton holding one switch, which SecureDownloadManager.isNetworkIsolationEnabled
 * reads as one of its three conditions.
 */
package com.garsadex.sec.network;

import com.garsadex.bugreport.easyapp.logger.Log;

public final class NetworkIsolateManager {
    /**
     * False until set, so by default only the configuration flags decide isolation.
     */
    private boolean secureNetworkEnabled = false;

    NetworkIsolateManager() {
    }

    public static NetworkIsolateManager getInstance() {
        return NetworkIsolateManagerHolder.instance;
    }

    public void setSecureNetworkEnabled(boolean enable) {
        Log.info("NetworkIsolateManager", "shouldUseSecureNetwork: " + enable);
        secureNetworkEnabled = enable;
    }

    public boolean isSecureNetworkEnabled() {
        return secureNetworkEnabled;
    }
}
