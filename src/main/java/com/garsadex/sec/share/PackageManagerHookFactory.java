/*
 * Wraps the package-manager object from the hook installer in a PackageManagerInvocationHandler.
 * It records the handler on ShareRestrictionManager so the handler is switched on and off with the
 * other hooks.
 */
package com.garsadex.sec.share;

import com.garsadex.activityhook.InvocationHandlerFactory;

import java.lang.reflect.InvocationHandler;

class PackageManagerHookFactory implements InvocationHandlerFactory {
    final ShareRestrictionManager manager;

    PackageManagerHookFactory(ShareRestrictionManager manager) {
        this.manager = manager;
    }

    @Override
    public InvocationHandler createHandler(Object target) {
        manager.packageManagerProxy = new PackageManagerInvocationHandler(manager, target);
        return manager.packageManagerProxy;
    }
}
