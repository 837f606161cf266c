/*
 * Records in the manager that the user cancelled the update prompt. The flag is only ever set to
 * true here and is not cleared in this code.
 */
package com.garsadex.awork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;

class UpdateCancelReceiver extends BroadcastReceiver{

    final AworkManager manager;

    UpdateCancelReceiver(AworkManager m) {
        this.manager = m;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info(AworkManager.LOG_TAG, "onReceive: " + intent);

        String action = intent != null ? intent.getAction() : null;

        // init registers only this action, so the else branch is reached mainly with a null
        // intent.
        if ("com.garsadex.action.SAPP_UPDATE_CANCEL".equals(action)) {
            Log.info(AworkManager.LOG_TAG, "SafeAppUpdateMonitor aWork User cancel App's Update Prompt");
            manager.userCancelledUpdate = true;
        }
        else{
            Log.info(AworkManager.LOG_TAG, "SafeAppUpdateMonitor else action!!!");
        }
    }
}
