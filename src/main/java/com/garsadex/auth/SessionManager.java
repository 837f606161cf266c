/*
 * Sends and receives one session-change broadcast action per process, chosen once in the
 * constructor from SafeConfig.sharedMode: a fixed shared action, or the package name plus a
 * private suffix. setApplicationContext must run before getInstance first creates the singleton.
 * startSessionMonitor registers SessionChangeReceiver once and sets started; stopSessionMonitor
 * only clears started, so the receiver stays registered and filters by that flag.
 * broadcastSessionChanged tags each intent with this process id so the receiver skips its own
 * broadcasts.
 */
package com.garsadex.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.safeapp.GarsadexAuthForward;
import com.garsadex.ssl.vpn.common.ValueStore;

import java.io.File;

/**
 * <p>
 * Sends and monitors session-change notifications. In shared mode the
 * notification is a broadcast shared between apps, otherwise it is
 * restricted to this package.
 * </p>
 */
public class SessionManager {
    
    SessionManager() {
        // Throwing here fails the holder's static initialization, so later getInstance calls fail
        // as well.
        if (appContext == null) {
            throw new IllegalStateException("MUST call setApplicationContext first");
        }
        settings = SafeConfigManager.getInstance().getConfig();
        if (settings.sharedMode) {
            action = ACTION_SHARED_SESSION_CHANGED;
        } else {
            action = appContext.getPackageName() + ACTION_PRIVATE_SESSION_CHANGED;
        }
    }
    
    public static void setApplicationContext(final Context app) {
        // A null argument is ignored, keeping any context set earlier.
        if (app != null) {
            appContext = app;
        }
    }
    
    public static SessionManager getInstance() {
        return SessionManagerHolder.instance;
    }
    
    public void startSessionMonitor() {
        if (started) {
            return;
        }
        Log.info(TAG, "startSessionMonitor " + action);
        // registered stays true after a stop, so restarting never registers the receiver twice.
        if (!registered) {
            IntentFilter filter = new IntentFilter(action);
            appContext.registerReceiver(receiver, filter);
            registered = true;
        }
        started = true;
    }
    
    public void stopSessionMonitor() {
        if (!started) {
            return;
        }
        Log.info(TAG, "stopSessionMonitor");
        started = false;
    }
    
    public void broadcastSessionChanged() {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_PID, android.os.Process.myPid());
        // Outside shared mode delivery is limited to this package; in shared mode any app
        // listening for the shared action receives it.
        if (!settings.sharedMode) {
            intent.setPackage(appContext.getPackageName());
        }
        appContext.sendBroadcast(intent);
    }
    
    final void notifySessionChanged() {
        GarsadexAuthForward.nNotifySessionChanged();
    }
    
    public static void deleteSessionFile() {
        // Falls back to a fixed path when Settings_SessionFile was never stored; the file is
        // deleted only if it exists.
        File sessionFile = new File((String) (ValueStore.getInstance().getOrDefault("Settings_SessionFile", "com.garsadex.easyapp.not_exist")));
        if (sessionFile.exists()) {
            sessionFile.delete();
        }
    }
    
    static final String TAG = "SessionManager";
    private static final String ACTION_SHARED_SESSION_CHANGED = "com.garsadex.easyapp.ACTION_SHARED_SESSION_CHANGED";
    private static final String ACTION_PRIVATE_SESSION_CHANGED = ".ACTION_PRIVATE_SESSION_CHANGED";
    // extra pid to determine whether message is sent from ourself
    static final String EXTRA_PID = "extra_pid";
    
    final String action;
    private final SafeConfig settings;
    private boolean registered = false;
    boolean started = false;
    private final BroadcastReceiver receiver = new SessionChangeReceiver(this);
    
    private static Context appContext;
}
