/*
 * Runnable posted by ReloginAuthCallback.scheduleRelogin that calls relogin when the delay ends.
 */
package com.garsadex.activitylock;

class ReloginTask implements Runnable {
    final ReloginAuthCallback callback;

    ReloginTask(ReloginAuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.relogin();
    }
}
