/*
 * Moves policy changes onto the main thread. Messages posted from other threads are handled on the
 * main looper. An enable message reapplies the policy and turns the hooks on, and a disable
 * message turns them off.
 */
package com.garsadex.sec.share;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.ref.WeakReference;

class ShareHandler extends Handler {

    /**
     * Held weakly, so a pending message does not keep the manager alive; once the manager is
     * collected, messages are logged and dropped.
     */
    private WeakReference managerRef;

    public ShareHandler(ShareRestrictionManager manager) {
        super(Looper.getMainLooper());
        managerRef = new WeakReference(manager);
    }

    @Override
    public void handleMessage(Message msg) {
        ShareRestrictionManager manager = (ShareRestrictionManager) managerRef.get();
        if (manager == null) {
            Log.warn("ShareRestrictionManager", "handleMessage failed, reason: shareRestrictionManager is null");
            return;
        }

        switch (msg.what) {
            case MSG_ENABLE_SHARE_ISOLATE:
                manager.handleEnableShareIsolateMessage(msg);
                break;
            case MSG_DISABLE_SHARE_ISOLATE:
                manager.disableHooksOnMainThread();
                break;
            default:
                break;
        }
    }

    public static final int MSG_ENABLE_SHARE_ISOLATE = 1;
    public static final int MSG_DISABLE_SHARE_ISOLATE = 2;
}
