/*
 * Moves clipboard policy changes onto the main thread and applies them to the
 * SystemClipboardHookV29 it points to. Message 1 applies the flags and length carried in its
 * Bundle, and message 2 applies the default policy.
 */
package com.garsadex.sec.clipboard;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.ref.WeakReference;

class HookV29MessageHandler extends Handler {
    /**
     * Weak, so this handler does not by itself keep the hook reachable; once cleared, incoming
     * messages are only logged.
     */
    private WeakReference hookRef;

    public HookV29MessageHandler(SystemClipboardHookV29 hook) {
        super(Looper.getMainLooper());
        this.hookRef = new WeakReference(hook);
    }

    @Override
    public void handleMessage(Message msg) {
        final SystemClipboardHookV29 systemClipboardHook = (SystemClipboardHookV29) hookRef.get();
        if (null != systemClipboardHook) {
            // Any other what value is ignored without a log line.
            switch (msg.what) {
                case 1:
                    systemClipboardHook.handleEnableMessage(msg);
                    break;
                case 2:
                    systemClipboardHook.applyDefaultPolicy();
                    break;
            }
        } else {
            Log.warn(SystemClipboardHookV29.TAG, "handleMessage failed, reason: systemClipboardHook is null");
        }
    }
}
