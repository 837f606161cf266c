/*
 * Builds the ReceiverRegistrationInvocationHandler for the real activity manager object. It stores
 * that handler in manager.receiverHook, where installHooks enables it.
 */
package com.garsadex.sec.network;

import com.garsadex.activityhook.InvocationHandlerFactory;

import java.lang.reflect.InvocationHandler;

class SecureDownloadBinderHookFactory implements InvocationHandlerFactory {
    final SecureDownloadManager manager;

    SecureDownloadBinderHookFactory(SecureDownloadManager manager) {
        this.manager = manager;
    }
    @Override
    public InvocationHandler createHandler(Object real) {
        manager.receiverHook = new ReceiverRegistrationInvocationHandler(real);
        return manager.receiverHook;
    }
}
