/*
 * Message handler for EasyappUtil that keeps only a weak reference to it, so queued messages do
 * not pin the activity. Message 1 sets up the session file, and message 2 shows the init error
 * dialog with request code 1. Any other message goes to Handler's default handling.
 */
package com.garsadex.activity;

import android.os.Handler;
import android.os.Message;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.UiStrings;

import java.lang.ref.WeakReference;

class EasyappWeakHandler extends Handler {

    private final WeakReference activityRef;

    public EasyappWeakHandler(EasyappUtil activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        EasyappUtil activity = (EasyappUtil) activityRef.get();

        // Once the activity has been collected, the message is logged and dropped.
        if (activity == null) {
            Log.warn("EasyappUtil", "EasyappUtil has been destructed");
            return;
        }

        switch (msg.what) {
        case 1:
            activity.setupSessionFile();
            break;
        case 2:
            activity.showErrorDialog(1, UiStrings.resources.initErrorTitle, UiStrings.resources.initErrorMessage);
            break;
        default:
            super.handleMessage(msg);
        }
    }
}
