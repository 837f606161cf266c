/*
 * Runnable posted by PolicyUpdateListener; it logs the event and calls handlePolicyUpdateEvent on
 * the listener's manager.
 */
package com.garsadex.ssl.safeapp;

import com.garsadex.bugreport.easyapp.logger.Log;

class PolicyUpdateTask implements Runnable {
    final PolicyUpdateListener listener;

    PolicyUpdateTask(PolicyUpdateListener listener) {this.listener = listener;}

    @Override
    public void run() {
        Log.info("CryptoFilesManager", "onPolicyUpdated...");
        listener.manager.handlePolicyUpdateEvent();
    }
}
