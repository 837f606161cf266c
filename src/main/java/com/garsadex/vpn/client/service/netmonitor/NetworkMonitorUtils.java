package com.garsadex.vpn.client.service.netmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The connected network's type and identity, by which the line cache tells networks apart.
 */
public class NetworkMonitorUtils {
    /** ConnectivityManager's type of the connected network (1 Wi-Fi, 0 mobile), or -1 when none. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /** Wi-Fi: its SSID and BSSID; mobile: its APN and subtype; otherwise empty. */
    public static String getNetworkInfo(Context context, int type) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wm == null ? null : wm.getConnectionInfo();
            return wifi == null ? "" : wifi.getSSID() + "|" + wifi.getBSSID();
        }
        if (type == ConnectivityManager.TYPE_MOBILE) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info == null ? "" : info.getExtraInfo() + "|" + info.getSubtypeName();
        }
        return "";
    }
}
