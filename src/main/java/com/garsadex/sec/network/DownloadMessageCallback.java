/*
 * Sits in front of the main-thread Handler callback and, once enabled, inspects messages with the
 * code marked RECEIVER. If isolation is on and the carried intent is a system download action, an
 * intent without EXTRA_FROM_SELF is pointed at DummyReceiver. An intent that carries the marker
 * just has it removed. Every message, changed or not, is then passed to the wrapped callback.
 */
package com.garsadex.sec.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.garsadex.bugreport.easyapp.logger.Log;

class DownloadMessageCallback implements Handler.Callback {

    /**
     * Starts false. SecureDownloadManager.installHooks turns it on, so until then messages pass
     * through untouched.
     */
    private boolean enabled = false;
    private final Handler.Callback delegate;
    private final Context context;
    private final ComponentName dummyComponent;
    private final SecureDownloadManager manager;

    public DownloadMessageCallback(Handler.Callback delegate, Context context) {
        this.context = context;
        this.delegate = delegate;
        this.manager = SecureDownloadManager.getInstance();
        this.dummyComponent = new ComponentName(this.context, DummyReceiver.class);
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public boolean handleMessage(Message message) {

        switch (message.what)
        {
            case 113://RECEIVER
            {
                if (!enabled) {
                    break;
                }
                // The intent is the object held inside message.obj, so the edits below change what
                // the wrapped callback later handles. A null result makes isDownloadAction return
                // false.
                Intent intent = ReceiverDataCompat.getIntent(message.obj);
                if (manager.isNetworkIsolationEnabled() && SecureDownloadManager.isDownloadAction(intent)) {
                    // always redirect broadcasts from other parties to the dummy receiver
                    if (!intent.getBooleanExtra(SecureDownloadManager.EXTRA_FROM_SELF, false)) {
                        Log.info("SecureDownloadManager", "network isolation enabled, redirect static broadcast to dummy receiver " + intent);
                        intent.setExtrasClassLoader(context.getClassLoader());
                        // An explicit component aims the intent at DummyReceiver, whose onReceive
                        // does nothing, instead of the app's declared receiver.
                        intent.setComponent(dummyComponent);
                    }
                    else {
                        // Strips the marker so the app's receiver never sees EXTRA_FROM_SELF.
                        intent.removeExtra(SecureDownloadManager.EXTRA_FROM_SELF);
                    }
                }
                break;
            }
            default:
                break;
        }
        // With no wrapped callback, returning false lets the Handler run its own handleMessage.
        return delegate != null ? delegate.handleMessage(message) : false;
    }
}
