/*
 * Delivers connectivity check results to an EasyappUtil on this handler's thread. It holds the
 * activity only weakly, so a pending message never keeps a destroyed activity alive.
 */
package com.garsadex.activity;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ActivityWeakHandler extends Handler {

    private WeakReference activityRef;

    public ActivityWeakHandler(EasyappUtil activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        EasyappUtil activity = (EasyappUtil) activityRef.get();
        // A cleared reference means the activity is gone, so the message is dropped.
        if (activity == null) {
            return;
        }

        switch (msg.what) {
        	// ConnectivityCheckThread sends code 42, with arg1 set to 1 if the address was
        	// reachable and 2 if not.
        	case 42:
        		activity.onNetworkTypeDetected(msg.arg1);
        		break;
        }
    }
}
