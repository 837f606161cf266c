/*
 * Sits in front of the main-thread handler's previous callback. For launch messages while enabled,
 * it sets the extras class loader and calling package on the launched Intent, then passes the
 * message to the callback it replaced.
 */
package com.garsadex.sec.share;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class HandlerCallbackProxy implements Handler.Callback {
    final ShareRestrictionManager manager;
    private final Handler.Callback originalCallback;
    private boolean enabled;

    public HandlerCallbackProxy(ShareRestrictionManager manager, Handler.Callback callback) {
        this.manager = manager;
        enabled = false;
        originalCallback = callback;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean handleMessage(Message message) {
        // 100: 启动Activity的消息
        if (message.what != 100 || !enabled) {
            // When there was no previous callback, returning false lets the Handler fall through
            // to its own handleMessage, as it would without this proxy.
            return originalCallback != null && originalCallback.handleMessage(message);
        }

        LaunchActivityInfo info = new LaunchActivityInfo(message.obj);

        Intent intent = info.getIntent();
        if (intent != null) {
            intent.setExtrasClassLoader(manager.classLoader);
            ShareIntents.setCallingPackage(intent, manager.intentRouter.resolveCallingPackage(info));
        }

        return originalCallback != null && originalCallback.handleMessage(message);
    }
}
