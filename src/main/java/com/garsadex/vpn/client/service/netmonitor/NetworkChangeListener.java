/*
 * Callback interface told of a network change, with that network's info and whether it is
 * available.
 */
package com.garsadex.vpn.client.service.netmonitor;

import android.net.NetworkInfo;

public interface NetworkChangeListener
{
    public void onNetworkChanged(NetworkInfo networkInfo, boolean isAvailable);
}
