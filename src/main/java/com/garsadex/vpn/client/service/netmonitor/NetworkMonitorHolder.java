/*
 * Holds the single NetworkMonitor, created when getInstance first loads this class.
 */
package com.garsadex.vpn.client.service.netmonitor;

class NetworkMonitorHolder
{
    static final NetworkMonitor instance = new NetworkMonitor();
}
