/*
 * Handler on the main looper that turns enable and disable messages into enableSecure and
 * disableSecure calls on WindowSessionHook. Window attributes are therefore changed on the main
 * thread, whichever thread posted the message.
 */
package com.garsadex.sec.windowsession;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.ref.WeakReference;

class WindowSessionHandler extends Handler {

    static final int WHAT_ENABLE_HOOK_FEATURE = 1;
    static final int WHAT_DISABLE_HOOK_FEATURE = 2;

    /**
     * Weak reference, so a pending message does not keep the hook alive.
     */
    private WeakReference hostRef;

    public WindowSessionHandler(WindowSessionHook host) {
        super(Looper.getMainLooper());
        this.hostRef = new WeakReference(host);
    }
    @Override
    public void handleMessage(Message msg) {
        WindowSessionHook host = (WindowSessionHook) hostRef.get();
        // If the hook has been collected, the message is logged and dropped.
        if (host == null) {
            Log.warn("WindowSessionHook", "handleMessage failed, reason: WindowSessionHook is null");
            return;
        }

        switch (msg.what)
        {
            case WHAT_ENABLE_HOOK_FEATURE:
            {
                host.enableSecure();
                break;
            }
            case WHAT_DISABLE_HOOK_FEATURE:
            {
                host.disableSecure();
                break;
            }
            default:
                // Unknown codes are ignored.
                break;
        }
    }
}
