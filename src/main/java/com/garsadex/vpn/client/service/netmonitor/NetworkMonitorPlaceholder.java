/*
 * Empty package-private class that declares no fields or methods.
 */
package com.garsadex.vpn.client.service.netmonitor;

class NetworkMonitorPlaceholder
{
}
