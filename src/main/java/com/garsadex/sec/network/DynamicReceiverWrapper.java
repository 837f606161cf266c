/*
 * Wraps the binder of a dynamically registered receiver. While isolation is on, a system download
 * broadcast without EXTRA_FROM_SELF is dropped before the wrapped receiver sees it. One that
 * carries the marker has it removed before forwarding. All other broadcasts are forwarded
 * unchanged.
 */
package com.garsadex.sec.network;

import android.content.IIntentReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.garsadex.bugreport.easyapp.logger.Log;

class DynamicReceiverWrapper extends IIntentReceiver.Stub {

    private final IIntentReceiver.Stub delegate;
    private final SecureDownloadManager manager;

    public DynamicReceiverWrapper(IIntentReceiver.Stub delegate) {
        this.delegate = delegate;
        this.manager = SecureDownloadManager.getInstance();
    }

    @Override
    public void performReceive(Intent intent, int resultCode, String data, Bundle extras, boolean ordered, boolean sticky, int sendingUser) throws RemoteException {

        if (manager.isNetworkIsolationEnabled() && SecureDownloadManager.isDownloadAction(intent)) {
            // drop download broadcasts that were not re-sent by this process
            if (!intent.getBooleanExtra(SecureDownloadManager.EXTRA_FROM_SELF, false)) {
                Log.info("SecureDownloadManager", "network isolation enabled, discard dynamic broadcast " + intent);
                // Returning here means the wrapped receiver's performReceive is not called for
                // this broadcast.
                return;
            }

            // Only intents re-sent by DownloadActionReceiver reach this line, and the marker is
            // stripped before the app sees them.
            intent.removeExtra(SecureDownloadManager.EXTRA_FROM_SELF);
        }

        delegate.performReceive(intent, resultCode, data, extras, ordered, sticky, sendingUser);
    }
}
