/*
 * Checks in the background whether an address and port can be reached. It posts the outcome to
 * ActivityWeakHandler as message 42, with arg1 set to 1 for reachable and 2 for not. Delivery is
 * held back so that at least 500 ms pass after startTime, the caller's clock reading.
 */
package com.garsadex.activity;

import android.os.Message;

import com.garsadex.ssl.safeapp.GarsadexAuthForward;

class ConnectivityCheckThread extends Thread {
    final EasyappUtil util;
    final String address;
    final short port;
    final long startTime;
    final ActivityWeakHandler handler;

    ConnectivityCheckThread(EasyappUtil util, String address, short port, long startTime, ActivityWeakHandler handler) {
        this.util = util;
        this.address = address;
        this.port = port;
        this.startTime = startTime;
        this.handler = handler;
    }

    @Override
    public void run() {
        Message msg = new Message();
        msg.what = 42;

        if (GarsadexAuthForward.canConnectTo(address, port)) {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 2;
        }

        long endTime = System.currentTimeMillis();
        long delay = endTime - startTime;

        final long MIN_DELAY_MS = 500;

        // For example, if the check ends 200 ms after startTime, the message is delayed by 300 ms;
        // if it ends at 700 ms, the message is sent at once.
        if (delay >= MIN_DELAY_MS) {
            handler.sendMessage(msg);
        } else {
            long delayTime = MIN_DELAY_MS - delay;
            handler.sendMessageDelayed(msg, delayTime);
        }
    }
}
