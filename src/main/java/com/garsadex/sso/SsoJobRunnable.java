/*
 * Runnable that, when run, asks the monitor to post its record result.
 */
package com.garsadex.sso;

class SsoJobRunnable implements Runnable {

    final SsoMonitor monitor;

    SsoJobRunnable(SsoMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        this.monitor.postRecordResult();
    }
}
