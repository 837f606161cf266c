package com.garsadex.sso;

import com.garsadex.sso.ResultCallback;

// ssoInfo回调
class SsoInfoCallback implements ResultCallback {

    final SsoInfoManager manager;
    final ResultCallback callback;

    SsoInfoCallback(SsoInfoManager manager,
            ResultCallback callback) {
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
