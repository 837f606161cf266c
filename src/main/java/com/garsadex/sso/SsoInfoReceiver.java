/*
 * Broadcast receiver that, for each intent delivered to it, logs the update and makes the manager
 * rebuild its snapshot; which intents arrive depends on the filter given at registration.
 */
package com.garsadex.sso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;

class SsoInfoReceiver extends BroadcastReceiver {

    final SsoInfoManager manager;

    SsoInfoReceiver(SsoInfoManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info("SSOInfoManager", "SSO_INFO_UPDATED");
        this.manager.refreshSsoInfo();
    }
}
