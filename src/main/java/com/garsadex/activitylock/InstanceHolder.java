/*
 * Lazy holder: the static field builds the LockConfigManager singleton on first access.
 */
package com.garsadex.activitylock;

class InstanceHolder {
    static final LockConfigManager INSTANCE = new LockConfigManager();
}
