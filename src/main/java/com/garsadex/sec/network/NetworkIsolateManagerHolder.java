/*
 * Holds the single NetworkIsolateManager, created when this class loads.
 */
package com.garsadex.sec.network;

class NetworkIsolateManagerHolder {
    static final NetworkIsolateManager instance = new NetworkIsolateManager();
}
