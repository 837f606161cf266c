/*
 * For each original object it is given, produces an invocation handler that wraps that object and
 * shares this factory's manager.
 */
package com.garsadex.sec.watermark;

import com.garsadex.activityhook.InvocationHandlerFactory;

import java.lang.reflect.InvocationHandler;

/**
 * 用于hook window相关操作的handler factory
 */
class WindowSessionHookFactory implements InvocationHandlerFactory {
    final WatermarkManager manager;

    WindowSessionHookFactory(final WatermarkManager manager) {
        this.manager = manager;
    }

    @Override
    public InvocationHandler createHandler(final Object orig) {
        return new WindowSessionInvocationHandler(manager, orig);
    }
}
