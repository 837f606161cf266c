/*
 * Creates the WindowSessionInvocationHandler for the real window session and stores it on the
 * hook, which needs it for enableSecure and disableSecure.
 */
package com.garsadex.sec.windowsession;

import com.garsadex.activityhook.InvocationHandlerFactory;

import java.lang.reflect.InvocationHandler;

class WindowSessionHookFactory implements InvocationHandlerFactory {

    final WindowSessionHook hook;

    WindowSessionHookFactory(WindowSessionHook hook) {
        this.hook = hook;
    }

    @Override
    public InvocationHandler createHandler(Object real) {
        hook.invocationHandler = new WindowSessionInvocationHandler(real);
        return hook.invocationHandler;
    }
}
