package com.garsadex.vpn.client.service.line;

/**
 * The network a line was selected on: its type (1 Wi-Fi, 0 mobile, as ConnectivityManager) and
 * the text that tells one such network from another (NetworkMonitorUtils.getNetworkInfo).
 */
class NetworkState {
    final int type;
    final String info;

    NetworkState(int type, String info) {
        this.type = type;
        this.info = info;
    }
}
