/*
 * Holds the single DeviceIdStorageManager, created on first initialization of this holder class,
 * which the JVM performs once and thread-safely.
 */
package com.garsadex.ssl.vpn.common;

class DeviceIdStorageManagerHolder {
    static final DeviceIdStorageManager instance = new DeviceIdStorageManager();
}
