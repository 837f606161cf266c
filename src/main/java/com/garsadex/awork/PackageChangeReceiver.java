package com.garsadex.awork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garsadex.bugreport.easyapp.logger.Log;

class PackageChangeReceiver extends BroadcastReceiver {

    final AworkManager manager;

    PackageChangeReceiver(AworkManager m) {
        this.manager = m;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        Uri uri = intent != null ? intent.getData() : null;
        String packageName = uri != null ? uri.getSchemeSpecificPart() : null;
        if (packageName == null || !packageName.equals(manager.aworkPackage)) {
            return;
        }
        Log.info(AworkManager.LOG_TAG, "onReceive: " + intent);

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            manager.aworkInstalled = true;
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            manager.aworkInstalled = false;
        }

        StateListener l = manager.listener;
        if (l != null) {
            l.onStateChanged();
        }
    }
}
