/*
 * Handles every call on the generated Instrumentation proxy. An execStartActivity call has its
 * Intent replaced by the result of redirectIntent. Each call is then forwarded by reflection to
 * the Instrumentation the proxy stands in for.
 */
package com.garsadex.sec.share;

import android.app.Instrumentation;
import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class InstrumentationInvocationHandler implements InvocationHandler {
    final Instrumentation instrumentation;
    final ShareRestrictionManager shareManager;

    InstrumentationInvocationHandler(ShareRestrictionManager manager, Instrumentation instrumentationOrigin) {
        shareManager = manager;
        instrumentation = instrumentationOrigin;
    }

    @Override
    public Object invoke(Object proxy, Method method,
                         Object[] args) throws IllegalAccessException, InvocationTargetException {
        Log.debug("hookInstrumentationV29 instrumentationOrigin :", method.getName());
        if ("execStartActivity".equals(method.getName())) {
            // The Intent is the fifth argument of execStartActivity. The redirected Intent is
            // written back into args, so the forwarded call sees the rewritten target.
            args[4] = shareManager.redirectIntent((Intent) args[4]);
            Log.info("ShareRestrictionManager", "hook execStartActivity success");
        }

        // 方法反射调用
        return method.invoke(instrumentation, args);
    }
}
