/*
 * Process-wide singleton that listens for connectivity and Wi-Fi state broadcasts and passes
 * listener registration on to one broadcast receiver. init must run first: it keeps the
 * application context and registers the receiver. Until then, registerListener and
 * unregisterListener return false.
 */
package com.garsadex.vpn.client.service.netmonitor;

import android.content.Context;
import android.content.IntentFilter;

import com.garsadex.vpn.client.service.log.SafeLog;

public class NetworkMonitor
{
    private Context context;

    private NetworkMonitorReceiver receiver = null;

    /**
     * Package-private, so outside callers go through getInstance for the holder's single instance.
     */
    NetworkMonitor()
    {
    }

    public static final NetworkMonitor getInstance()
    {
        return NetworkMonitorHolder.instance;
    }

    public void init(Context context)
    {
        // The application context is kept so the receiver registration is not tied to a caller's
        // activity.
        this.context = context.getApplicationContext();

        // A repeated init replaces the context but registers no second receiver.
        if (null == receiver)
        {
            receiver = new NetworkMonitorReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            this.context.registerReceiver(receiver, filter);
        }
    }

    public boolean registerListener(NetworkChangeListener listener)
    {
        // A null receiver means init has not run yet.
        if (null == listener || null == receiver)
        {
            SafeLog.error("NetworkMonitor", "Register network monitor fail, NetworkListener is null");
            return false;
        }

        return receiver.registerListener(listener);
    }

    public boolean unregisterListener(NetworkChangeListener listener)
    {
        if (null == listener || null == receiver)
        {
            SafeLog.error("NetworkMonitor", "Unregister network monitor fail, NetworkListener is null");
            return false;
        }

        return receiver.unregisterListener(listener);
    }
}
