package com.garsadex.vpn.client.service.netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered by NetworkMonitor for connectivity and Wi-Fi state changes; tells its listeners the
 * active network and whether it is connected.
 */
class NetworkMonitorReceiver extends BroadcastReceiver {
    private final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();

    boolean registerListener(NetworkChangeListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }

    boolean unregisterListener(NetworkChangeListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) return;  // no network to report: listeners read its state
        for (NetworkChangeListener listener : listeners) {
            listener.onNetworkChanged(info, info.isConnected());
        }
    }
}
