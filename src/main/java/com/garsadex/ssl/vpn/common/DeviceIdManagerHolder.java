/*
 * Holds one DeviceIDManger instance, created when this holder class is first initialized.
 */
package com.garsadex.ssl.vpn.common;

final class DeviceIdManagerHolder {
    static final DeviceIDManger deviceIdManager = new DeviceIDManger();
}
