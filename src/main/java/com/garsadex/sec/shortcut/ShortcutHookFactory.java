/*
 * Creates the invocation handler that wraps a shortcut service object and records that handler on
 * the owning ShortcutServiceManager.
 */
package com.garsadex.sec.shortcut;

import com.garsadex.activityhook.InvocationHandlerFactory;

import java.lang.reflect.InvocationHandler;

/**
 * {@link InvocationHandler} 工厂类，每当创建system service hook对象时，拦截其中的系统shortcut相关方法
 */
class ShortcutHookFactory implements InvocationHandlerFactory {
    final ShortcutServiceManager owner;

    ShortcutHookFactory(ShortcutServiceManager owner) {
        this.owner = owner;
    }

    @Override
    public InvocationHandler createHandler(Object target) {
        // Each call overwrites the owner's handler field with the newly created handler.
        owner.handler = new ShortcutInvocationHandler(owner, target);
        return owner.handler;
    }
}
