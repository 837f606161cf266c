/*
 * Builds the invocation handler that wraps the activity-manager object passed in by the hook
 * installer. Before returning it, it stores that handler and a new ShareIntents router on the
 * shared ShareRestrictionManager.
 */
package com.garsadex.sec.share;

import com.garsadex.activityhook.InvocationHandlerFactory;

import java.lang.reflect.InvocationHandler;

class ActivityManagerHookFactory implements InvocationHandlerFactory {
    final ShareRestrictionManager manager;

    ActivityManagerHookFactory(ShareRestrictionManager manager) {
        this.manager = manager;
    }

    @Override
    public InvocationHandler createHandler(Object target) {
        manager.intentRouter = new ShareIntents(
                manager.context,
                target
        );
        manager.activityManagerProxy = new ActivityManagerInvocationHandler(manager, target);
        return manager.activityManagerProxy;
    }
}
