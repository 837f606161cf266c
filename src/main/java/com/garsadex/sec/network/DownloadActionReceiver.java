/*
 * Receives the SDK's own download actions and renames each one to the matching system
 * DownloadManager action. It then tags the intent with EXTRA_FROM_SELF and re-sends it inside this
 * app, so the isolation hooks let it through.
 */
package com.garsadex.sec.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DownloadActionReceiver extends BroadcastReceiver {

    final SecureDownloadManager manager;

    DownloadActionReceiver(SecureDownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent leaves action null, so neither branch matches and nothing is sent.
        String action = intent != null ? intent.getAction() : null;
        boolean handled = false;
        if (SecureDownloadManager.ACTION_DOWNLOAD_COMPLETED.equals(action)) {
            intent.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            handled = true;
        }
        else if (SecureDownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            intent.setAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            handled = true;
        }

        if (handled) {
            intent.putExtra(SecureDownloadManager.EXTRA_FROM_SELF, true);
            // Keeps delivery inside this app. The renamed broadcast does not come back here,
            // because this receiver is registered only for the SDK actions.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
