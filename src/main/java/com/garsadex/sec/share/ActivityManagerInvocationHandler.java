/*
 * Intercepts calls on the activity-manager object. While enabled, the five activity-start methods
 * have their Intent argument replaced by ShareRestrictionManager.redirectIntent before the real
 * call. Every other call, and every call while disabled, is forwarded to the target unchanged.
 */
package com.garsadex.sec.share;

import android.content.Intent;
import android.os.Build;

import com.garsadex.activityhook.HookInstaller;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ActivityManagerInvocationHandler implements InvocationHandler {
    final ShareRestrictionManager manager;
    private final Object target;
    /**
     * Starts false, so calls made before installHooks or enableHooks switch it on pass straight
     * through.
     */
    private boolean enabled;

    public ActivityManagerInvocationHandler(ShareRestrictionManager manager, Object target) {
        this.manager = manager;
        enabled = false;
        this.target = target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (!enabled) {
            return HookInstaller.invokeUnwrapped(target, method, args);
        }

        String name = method.getName();
        if (name.equals("startActivity") ||
                name.equals("startActivityAsUser") ||
                name.equals("startActivityAsCaller") ||
                name.equals("startActivityAndWait") ||
                name.equals("startActivityWithConfig")) {

            // The Intent's position depends on the platform level: index 2 from API 18 on, index 1
            // before. The redirected Intent is written back into args, so the forwarded call uses
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                args[2] = manager.redirectIntent((Intent) args[2]);
            } else {
                args[1] = manager.redirectIntent((Intent) args[1]);
            }
        }

        return HookInstaller.invokeUnwrapped(target, method, args);
    }

}
