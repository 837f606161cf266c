package com.garsadex.classloaderhook;

/**
 * Receives the trim-memory levels that HookedApplication.onTrimMemory is given.
 */
public interface TrimMemoryListener {
    void onTrimMemory(int level);
}
