/*
 * Receives policy-update notices and posts a PolicyUpdateTask to the manager's handler, so the
 * handling runs on that handler's thread.
 */
package com.garsadex.ssl.safeapp;

class PolicyUpdateListener implements com.garsadex.sec.policyupdate.PolicyUpdateListener {
    final CryptoFilesManager manager;

    PolicyUpdateListener(CryptoFilesManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPolicyUpdated() {
        manager.mHandler.post(new PolicyUpdateTask(this));
    }
}
