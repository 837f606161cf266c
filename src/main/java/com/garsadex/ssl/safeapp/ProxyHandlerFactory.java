/*
 * Factory that wraps each real activity object it is given in a new ProxyInvocationHandler of its
 * own.
 */
package com.garsadex.ssl.safeapp;

import com.garsadex.activityhook.InvocationHandlerFactory;

import java.lang.reflect.InvocationHandler;

class ProxyHandlerFactory implements InvocationHandlerFactory {
    final CryptoFilesManager manager;

    ProxyHandlerFactory (CryptoFilesManager manager) {this.manager = manager;}

    @Override
    public InvocationHandler createHandler(Object realActivity) {
        return new ProxyInvocationHandler(realActivity);
    }
}
