/*
 * Creates the handler for the launch-activity hook around the given target and stores it on
 * ShareRestrictionManager. The manager's enableHooks and disableHooks then switch it.
 */
package com.garsadex.sec.share;

import com.garsadex.activityhook.InvocationHandlerFactory;

import java.lang.reflect.InvocationHandler;

class LaunchActivityHookFactory implements InvocationHandlerFactory {
    final ShareRestrictionManager manager;

    LaunchActivityHookFactory(ShareRestrictionManager manager) {
        this.manager = manager;
    }

    @Override
    public InvocationHandler createHandler(Object target) {
        manager.launchActivityProxy = new LaunchActivityInvocationHandler(manager, target);
        return manager.launchActivityProxy;
    }
}
