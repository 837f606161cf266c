/*
 * Receives the SessionManager's action broadcast and calls notifySessionChanged, except while the
 * monitor is stopped, for another action, or when this same process sent it.
 */
package com.garsadex.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;

/**
 * <p>
 * Receives session-change notifications sent by other processes and passes
 * them on to the native layer
 */
class SessionChangeReceiver extends BroadcastReceiver {
    
    SessionChangeReceiver(SessionManager session) {
        super();
        this.session = session;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.info(SessionManager.TAG, "onReceive: " + intent + ", started=" + session.started);
        // The receiver stays registered after stopSessionMonitor, so the started flag is what
        // silences it.
        if (!session.started || !session.action.equals(intent.getAction())) {
            return;
        }
        // A missing extra yields 0, which never equals a running app's pid, so such intents are
        // handled.
        final int sender = intent.getIntExtra(SessionManager.EXTRA_PID, 0);
        if (android.os.Process.myPid() == sender) {
            return;
        }
        session.notifySessionChanged();
    }
    
    private final SessionManager session;
}
