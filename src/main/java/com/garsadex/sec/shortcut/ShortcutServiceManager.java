/*
 * Installs a hook on the shortcut service binder, with handlers built by ShortcutHookFactory; it
 * logs instead of throwing if installation fails.
 */
package com.garsadex.sec.shortcut;

import android.content.Context;

import com.garsadex.activityhook.HookException;
import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;

public class ShortcutServiceManager {
    /**
     * ShortcutHookFactory sets this field each time it creates a handler, so it holds the newest
     * one.
     */
    ShortcutInvocationHandler handler;

    public void hookShortcutService(Context context) {
        try {
            HookInstaller.hookServiceBinder("shortcut", "android.content.pm.IShortcutService$Stub", new ShortcutHookFactory(this));
        } catch (HookException e) {
            Log.error("ShortcutServiceManager", "Hook shortcut manager failed.", e);
        }
    }
}
