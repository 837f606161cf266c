/*
 * Forwards the two aWork broadcasts that init registers to the manager's current listener. The
 * started broadcast also clears the manager's start throttle so startAworkIfNeeded can launch
 * again right away.
 */
package com.garsadex.awork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;

class AworkStateReceiver extends BroadcastReceiver {

    final AworkManager manager;

    AworkStateReceiver(AworkManager m) {
        this.manager = m;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info(AworkManager.LOG_TAG, "onReceive: " + intent);

        // With no listener set, the broadcast is dropped entirely, including the throttle reset
        // below.
        StateListener l = manager.listener;
        if (null == l) {
            return;
        }

        // A null intent yields a null action, which matches neither branch.
        String action = intent != null ? intent.getAction() : null;

        if ("com.garsadex.action.ACTION_AWORK_STARTED".equals(action)) {
            // 重置启动时间，允许再次启动aWork
            manager.lastStartTime = -1;
            l.onStateChanged();

        } else if ("com.garsadex.action.ACTION_WORK_LOGIN_STATE_CHANGED".equals(action)) {
            l.onStateChanged();
        }
    }
}
