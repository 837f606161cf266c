/*
 * Intercepts calls to the shortcut service. Calls that add or set dynamic shortcuts are swallowed
 * and reported as successful; every other call goes to the wrapped service object, and its result
 * is logged and returned.
 */
package com.garsadex.sec.shortcut;

import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * 劫持 shortcut 服务，用于屏蔽动态 shortcut 操作
 */
class ShortcutInvocationHandler implements InvocationHandler {
    final ShortcutServiceManager owner;

    private final Object target;

    ShortcutInvocationHandler(ShortcutServiceManager owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        Log.info("ShortcutServiceManager", "invoke: method name = " + method.getName());

        // Matching is by method name only, so every overload of these two is blocked. The target
        // never receives the call, and true stands in for its result.
        if ("addDynamicShortcuts".equals(method.getName()) || "setDynamicShortcuts".equals(method.getName())) {
            return true;
        } else {
            Object ret = HookInstaller.invokeUnwrapped(target, method, args);
            Log.info("ShortcutServiceManager", "invoke method:" + method.getName() + ", ret:" + ret);
            return ret;
        }
    }
}
