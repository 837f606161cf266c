package com.garsadex.sec.clipboard.handler;

import com.garsadex.activityhook.HookInstaller;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Proxy of the vendor's extra clip service (miui.content.IClipServiceExtra): while enabled, its
 * calls are answered with empty values so clips do not leave through it; asBinder passes.
 */
public class MiuiClipServiceHandler implements InvocationHandler {
    private final Object service;
    private boolean enabled = false;

    public MiuiClipServiceHandler(Object service) {
        this.service = service;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (!enabled || method.getName().equals("asBinder")) {
            return HookInstaller.invokeUnwrapped(service, method, args);
        }
        Class<?> type = method.getReturnType();
        // the default value of the return type: false, 0 or null
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
