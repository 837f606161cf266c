/*
 * Wraps the existing main-thread Handler callback in a DownloadMessageCallback. It stores the
 * wrapper in manager.callbackHook, which installHooks enables afterwards.
 */
package com.garsadex.sec.network;

import android.content.Context;
import android.os.Handler;

import com.garsadex.activityhook.HandlerCallbackWrapper;

class SecureDownloadCallbackFactory implements HandlerCallbackWrapper {

    final SecureDownloadManager manager;
    final Context context;

    SecureDownloadCallbackFactory(SecureDownloadManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public Handler.Callback wrapCallback(Handler.Callback callback) {
        manager.callbackHook = new DownloadMessageCallback(callback, context);
        return manager.callbackHook;
    }
}
