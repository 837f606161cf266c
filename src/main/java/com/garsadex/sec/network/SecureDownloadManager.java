/*
 * Singleton that keeps system download broadcasts from the app while isolation is on. register
 * stores the config, registers DownloadActionReceiver for the SDK's own actions, and installs two
 * hooks. DownloadMessageCallback covers statically declared receivers, and
 * ReceiverRegistrationInvocationHandler wraps dynamically registered ones. Both hooks ask
 * isNetworkIsolationEnabled and isDownloadAction, and both pass only broadcasts marked with
 * EXTRA_FROM_SELF.
 */
package com.garsadex.sec.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.activityhook.HookInstaller;
import com.garsadex.config.SafeConfig;

/**
 * Intercepts the system download broadcasts so that they do not reach the host app
 * while network isolation is enabled.
 */
public final class SecureDownloadManager {

    final static String ACTION_DOWNLOAD_COMPLETED = "com.garsadex.downloads.action.DOWNLOAD_COMPLETE";
    final static String ACTION_NOTIFICATION_CLICKED = "com.garsadex.downloads.action.DOWNLOAD_NOTIFICATION_CLICKED";
    /**
     * Boolean extra set by DownloadActionReceiver. The hooks let a download broadcast through only
     * when it is true, and they remove it before delivery.
     */
    final static String EXTRA_FROM_SELF = "extra_from_self";

    // hooks
    ReceiverRegistrationInvocationHandler receiverHook;
    /**
     * receiverHook and callbackHook are filled in by the two factories during installHooks.
     */
    DownloadMessageCallback callbackHook;

    /**
     * Assigned only in register. isNetworkIsolationEnabled reads it without a null check, so
     * register must run first.
     */
    private SafeConfig downloadCallback;

    /**
     * Re-sends the SDK's own download actions as the system download actions, marked as coming from this process.
     */
    private final BroadcastReceiver receiver = new DownloadActionReceiver(this);

    SecureDownloadManager() {
    }

    public static SecureDownloadManager getInstance() {
        return SecureDownloadManagerHolder.instance;
    }

    /**
     * Registers the receiver for the SDK's download actions and installs the broadcast hooks.
     */
    public void register(Context context, SafeConfig config) {
        this.downloadCallback = config;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOAD_COMPLETED);
        filter.addAction(ACTION_NOTIFICATION_CLICKED);
        // The receiver is registered before the hooks are switched on.
        context.registerReceiver(receiver, filter);
        installHooks(context);
    }

    public boolean isNetworkIsolationEnabled() {
        // Any one of the three flags is enough. For example, with both config flags false and
        // NetworkIsolateManager's flag true, the result is true.
        return  (downloadCallback.networkIsolationEnabled
                || downloadCallback.secureNetworkRequired
                || NetworkIsolateManager.getInstance().isSecureNetworkEnabled());
    }

    private void installHooks(Context context) {
        try {
            // The hook installers are expected to call the factories, which fill callbackHook and
            // receiverHook for the two lines after them.
            HookInstaller.hookActivityThreadHandler(new SecureDownloadCallbackFactory(this, context));
            HookInstaller.hookActivityManager(new SecureDownloadBinderHookFactory(this));
            // If either install call throws, neither setEnabled runs and both hooks stay in
            // pass-through mode. A null hook field likewise ends in the catch below.
            callbackHook.setEnabled(true);
            receiverHook.setEnabled(true);
        }
        catch (Exception e) {
            Log.error("SecureDownloadManager", "installHook failed", e);
        }
    }

    static boolean isDownloadAction(Intent intent) {
        if (intent == null) {
            return false;
        }

        String intentAction = intent.getAction();
        // Only the two system actions count; the SDK's own action strings return false.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intentAction) ||
            DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intentAction)) {
            return true;
        }

        return false;
    }
}
