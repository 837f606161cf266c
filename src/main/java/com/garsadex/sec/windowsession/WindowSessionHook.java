/*
 * Singleton that installs the window-session proxy and switches the secure window flag on EMM
 * policy updates. Each update posts a message to WindowSessionHandler, which calls enableSecure or
 * disableSecure on the main thread. Those calls act on invocationHandler, which
 * WindowSessionHookFactory sets while hookWindowSession runs, so they do nothing until hooking has
 * happened.
 */
package com.garsadex.sec.windowsession;

import android.content.Context;

import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sec.emmconf.AppPolicyInfo;
import com.garsadex.sec.policyupdate.EMMPolicyUpdateManager;
import com.garsadex.sec.policyupdate.PolicyUpdateListener;

public class WindowSessionHook implements PolicyUpdateListener {

    /**
     * Initialized before the constructor body registers for updates, so the handler exists before
     * the first onPolicyUpdated call.
     */
    private WindowSessionHandler handler = new WindowSessionHandler(this);
    WindowSessionInvocationHandler invocationHandler;

    public static WindowSessionHook getInstance() {
        return WindowSessionHookHolder.instance;
    }

    WindowSessionHook() {
        // The first getInstance call loads the holder and subscribes this instance to policy
        // updates.
        EMMPolicyUpdateManager.getInstance().register(this);
    }

    /**
     * Installs the proxy on the window session.
     */
    public boolean hookWindowSession(Context context) {
        try {
            HookInstaller.hookWindowSession(context, new WindowSessionHookFactory(this));
            Log.info("WindowSessionHook", "Hook WindowSession Done");
            // Returns true only when HookInstaller did not throw.
            return true;
        } catch (Exception e) {
            Log.error("WindowSessionHook", "Hook WindowSession Failed", e);
        }
        return false;
    }

    @Override
    public void onPolicyUpdated() {
        AppPolicyInfo appInfo = EMMPolicyUpdateManager.getInstance().getAppPolicyInfo();
        if (appInfo == null) {
            Log.warn("WindowSessionHook", "onPolicyUpdated failed, reason: appPolicyInfo is null");
            return;
        }
        // A true screenShotEnabled posts the enable message, which turns FLAG_SECURE on; false
        // posts the disable message.
        boolean enable = appInfo.screenShotEnabled;
        Log.info("WindowSessionHook", "onPolicyUpdated: enable(" + enable + ")");
        if (enable) {
            handler.sendEmptyMessage(WindowSessionHandler.WHAT_ENABLE_HOOK_FEATURE);
        } else {
            handler.sendEmptyMessage(WindowSessionHandler.WHAT_DISABLE_HOOK_FEATURE);
        }
    }

    /**
     * 启用安全
     */
    public void enableSecure() {
        // Before hookWindowSession has created the proxy handler, there is nothing to change.
        if (invocationHandler == null) {
            return;
        }
        // Enabling first means windows added afterwards are flagged too, and then the current top
        // window is flagged.
        invocationHandler.setEnabled(true);
        invocationHandler.addSecureFlag();
    }

    /**
     * 关闭安全
     */
    public void disableSecure() {
        if (invocationHandler == null) {
            return;
        }
        // Disabling first stops later windows from being flagged. Then the flag is cleared from
        // the current top window only.
        invocationHandler.setEnabled(false);
        invocationHandler.removeSecureFlag();
    }
}
