/*
 * Intercepts calls on a wrapped window-session object: calls that add a window first get a
 * watermark attached to that window, then every call, intercepted or not, goes to the wrapped
 * target and its result is returned.
 */
package com.garsadex.sec.watermark;

import android.os.Build;
import android.view.WindowManager;

import com.garsadex.activityhook.HookInstaller;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * 监听窗口添加，自动添加水印view
 */
class WindowSessionInvocationHandler implements InvocationHandler {

    final WatermarkManager manager;
    private final Object target;

    public WindowSessionInvocationHandler(final WatermarkManager manager, Object target) {
        this.manager = manager;
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        String methodName = method.getName();

        // 在addView的时候，将水印添加进去
        if (methodName.equals("add")
                || methodName.equals("addToDisplay")
                || methodName.equals("addToDisplayForTranslate")
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && methodName.equals("addToDisplayAsUser"))) {
            // addToDisplayAsUser is matched only on API 30 (R) and up. The first LayoutParams
            // argument becomes attrs; if there is none, it stays null.
            WindowManager.LayoutParams attrs = null;
            for (Object arg : args) {
                if (arg instanceof WindowManager.LayoutParams) {
                    attrs = (WindowManager.LayoutParams) arg;
                    break;
                }
            }
            // The watermark is attached before the real add runs; args[0] is the window-side
            // object whose fields addWatermarkToWindow reads.
            manager.addWatermarkToWindow(args[0], attrs);
        }

        return HookInstaller.invokeUnwrapped(target, method, args);
    }
}
