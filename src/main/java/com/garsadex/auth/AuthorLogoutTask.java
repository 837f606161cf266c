/*
 * Runnable that logs the shared VPN session out and sets the manager's loggedOut flag. When
 * AppFrontMonitor reports a top activity, it starts EasyappUtilNonTransparent from that activity
 * with EasyApp.ShowMeReason set to 1. With no top activity it only logs an error. inLogoutActivity
 * is cleared at the end on both paths.
 */
package com.garsadex.auth;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.activity.EasyappUtilNonTransparent;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.AppFrontMonitor;

// Logs out of the VPN and brings the EasyApp utility activity to the front.
class AuthorLogoutTask implements Runnable {
    
    AuthorLogoutTask(AuthorManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void run() {
        AuthManager.getInstance().getVpnSession().vpnLogout();
        manager.loggedOut = true;
        Activity activity = AppFrontMonitor.getInstance().getTopActivity();
        if (activity == null) {
            Log.error("AuthorManager", "get front activity is null, can not bring to easyapp util");
        } else {
            Log.info("AuthorManager", "get front activity success");
            Intent intent = new Intent(activity, EasyappUtilNonTransparent.class);
            intent.putExtra("EasyApp.ShowMeReason", 1);
            // SINGLE_TOP reuses an instance already on top instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
            activity.startActivity(intent);
        }
        manager.inLogoutActivity = false;
    }
    
    private final AuthorManager manager;
}
