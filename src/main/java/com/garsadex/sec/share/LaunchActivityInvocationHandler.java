/*
 * Wraps the client-transaction handler, which is hooked only on API 28 and above. While enabled,
 * each handleLaunchActivity call first gets its Intent's extras class loader and calling package
 * set. Every call is then forwarded unchanged to the target.
 */
package com.garsadex.sec.share;

import android.content.Intent;

import com.garsadex.activityhook.HookInstaller;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class LaunchActivityInvocationHandler implements InvocationHandler {
    final ShareRestrictionManager manager;

    private final Object target;
    /**
     * Defaults to false, so nothing is altered until ShareRestrictionManager enables it.
     */
    private boolean enabled;

    LaunchActivityInvocationHandler(ShareRestrictionManager manager, Object target) {
        this.manager = manager;
        this.target = target;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (enabled && "handleLaunchActivity".equals(method.getName())) {
            // The first argument is wrapped by LaunchActivityInfo, which supplies the Intent and
            // the data used to resolve the calling package.
            LaunchActivityInfo info = new LaunchActivityInfo(args[0]);

            Intent intent = info.getIntent();
            if (intent != null) {
                intent.setExtrasClassLoader(manager.classLoader);
                ShareIntents.setCallingPackage(intent, manager.intentRouter.resolveCallingPackage(info));
            }
        }

        return HookInstaller.invokeUnwrapped(target, method, args);
    }

}
