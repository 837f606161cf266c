package com.garsadex.activityhook;

import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Filters the broadcasts this app sends through the activity manager: with shortcut blocking on,
 * requests to put shortcuts on the launcher are dropped; with the media scan hook on, requests to
 * scan files into the system media store are dropped, so protected files do not leak there. The
 * activity manager proxy is installed once, by install(), or by the first enable call.
 */
public class ActivityManagerHook
{
    static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private static final ActivityManagerHook instance = new ActivityManagerHook();

    volatile boolean shortcutBlock = false;
    volatile boolean hideIcon = false;
    volatile boolean mediaScanHook = false;
    private boolean installed = false;

    public static ActivityManagerHook getInstance()
    {
        return instance;
    }

    public void enableShortcutBlock()
    {
        shortcutBlock = true;
        installHook();
    }

    public void enableHideIcon()
    {
        hideIcon = true;
    }

    public void enableMediaScanHook()
    {
        mediaScanHook = true;
        installHook();
    }

    /**
     * Installs the activity manager proxy for a launch that went through the instrumentation proxy
     * (which the filter itself does not need).
     */
    public void install(InstrumentationProxy instrumentation)
    {
        installHook();
    }

    private synchronized void installHook()
    {
        if (installed)
        {
            return;
        }
        try
        {
            HookInstaller.hookActivityManager(new InvocationHandlerFactory()
            {
                @Override
                public InvocationHandler createHandler(Object obj)
                {
                    return new BroadcastFilter(obj);
                }
            });
            installed = true;
        }
        catch (HookException e)
        {
            Log.error("ActivityManagerHook", "install failed", e);
        }
    }

    /**
     * True when a broadcast of this intent is to be dropped.
     */
    boolean isBlocked(Intent intent)
    {
        if (intent == null)
        {
            return false;
        }
        String action = intent.getAction();
        if (shortcutBlock && ACTION_INSTALL_SHORTCUT.equals(action))
        {
            return true;
        }
        return mediaScanHook && Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(action);
    }

    final class BroadcastFilter extends ObjectMethodHandler
    {
        private final Object target;

        BroadcastFilter(Object target)
        {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            if (isObjectMethod(method))
            {
                return handleObjectMethod(proxy, method, args);
            }
            if (method.getName().startsWith("broadcastIntent") && args != null)
            {
                for (Object arg : args)
                {
                    if (arg instanceof Intent && isBlocked((Intent) arg))
                    {
                        Log.info("ActivityManagerHook", "broadcast dropped: " + ((Intent) arg).getAction());
                        return 0;
                    }
                }
            }
            return HookInstaller.invokeUnwrapped(target, method, args);
        }
    }
}
