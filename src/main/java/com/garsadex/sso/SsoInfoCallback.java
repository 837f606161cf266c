/*
 * Wraps a caller's fetch callback: a non-null result is merged into the manager's current
 * snapshot. The caller then receives the manager's snapshot even when the fetched result was null.
 */
package com.garsadex.sso;

import com.garsadex.sso.ResultCallback;

// ssoInfo回调
class SsoInfoCallback implements SsoFetchCallback {

    final SsoInfoManager manager;
    final SsoFetchCallback callback;

    SsoInfoCallback(SsoInfoManager manager,
            SsoFetchCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResult(Object result) {
        if (result != null) {
            this.manager.snapshot =
                    this.manager.mergeSnapshots(this.manager.snapshot, (SsoInfoSnapshot) result);
        }
        if (this.callback != null) {
            this.callback.onResult(this.manager.snapshot);
        }

    }
}
