/*
 * Holds the one shared AppFrontMonitor, created when this holder class is first initialized.
 */
package com.garsadex.ssl.vpn.common;

class AppFrontMonitorHolder {
    public static final AppFrontMonitor defaultInstance = new AppFrontMonitor();
}
