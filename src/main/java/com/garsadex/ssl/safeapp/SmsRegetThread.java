/*
 * Worker thread behind vpnRegetSmsCode: it makes the native reget call off the caller's thread,
 * then posts the result as message 4 if the shared handler still exists.
 */
package com.garsadex.ssl.safeapp;

class SmsRegetThread extends Thread {
    final GarsadexAuthForward forward;

    SmsRegetThread(GarsadexAuthForward forward) {
        this.forward = forward;
    }

    @Override
    public void run() {
        final int ret = this.forward.nRegetSmsCode();

        // Checked again under the lock, because unInit or vpnQuit may clear the handler meanwhile.
        if (GarsadexAuthForward.mHandler == null) {
            return;
        }
        synchronized (GarsadexAuthForward.class) {
            if (GarsadexAuthForward.mHandler != null) {
                // 4: sms reget result message
                GarsadexAuthForward.mHandler.obtainMessage(4,
                                                          ret,
                                                          0).sendToTarget();
            }
        }
    }
}
