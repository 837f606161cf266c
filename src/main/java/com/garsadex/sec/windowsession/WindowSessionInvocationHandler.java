/*
 * Proxy handler for the window session. While enabled, it ORs FLAG_SECURE and FLAG_DITHER into the
 * first LayoutParams argument of every call. On API 26 and higher, window-adding calls also swap
 * the view root's stopped-callback list for a SecureSurfaceCallbackList, so SurfaceViews added
 * later are set secure. addSecureFlag and removeSecureFlag change FLAG_SECURE on the foreground
 * activity's window after the fact, through updateViewLayout.
 */
package com.garsadex.sec.windowsession;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garsadex.activitylock.ForegroundTracker;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.activityhook.HookInstaller;
import com.garsadex.classloaderhook.ReflectionHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class WindowSessionInvocationHandler implements InvocationHandler {
    private final Object target;
    /**
     * Starts true, so windows are flagged from installation until a policy update disables it.
     */
    private boolean enabled = true;
    private List entries = new ArrayList();

    public WindowSessionInvocationHandler(Object target) {
        this.target = target;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Touches only the current top activity's window, stopping with a warning at the first missing
     * activity, window or params.
     */
    final void removeSecureFlag() {
        Activity activity = ForegroundTracker.get().getTopActivity();
        if (activity == null) {
            Log.warn("WindowSessionHook", "removeSecureFlagAddedBefore failed, current activity is null");
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            Log.warn("WindowSessionHook", "removeSecureFlagAddedBefore failed, current window is null");
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();
        if (params == null) {
            Log.warn("WindowSessionHook", "removeSecureFlagAddedBefore failed, current layoutParams is null");
            return;
        }

        int flags = params.flags;
        // Clears only the secure bit. For example, flags holding FLAG_SECURE and
        // FLAG_KEEP_SCREEN_ON end with just FLAG_KEEP_SCREEN_ON.
        flags &= ~WindowManager.LayoutParams.FLAG_SECURE;
        params.flags = flags;

        if (window.getDecorView() != null) {
            View rootView = window.getDecorView();
            try {
                // Pushes the edited attributes to the window manager. On failure the change stays
                // in the params object and is only logged.
                activity.getWindowManager().updateViewLayout(rootView, params);
            } catch (Exception e) {
                Log.warn("WindowSessionHook", "updateViewLayout failed", e);
            }
        } else {
            Log.warn("WindowSessionHook", "removeSecureFlagAddedBefore failed, getDecorView return null");
        }
    }

    /**
     * Same lookup chain and early returns as removeSecureFlag, applied to the current top
     * activity.
     */
    final void addSecureFlag() {
        Activity activity = ForegroundTracker.get().getTopActivity();
        if (activity == null) {
            Log.warn("WindowSessionHook", "addSecureFlagForCurrentWindow failed, current activity is null");
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            Log.warn("WindowSessionHook", "addSecureFlagForCurrentWindow failed, current window is null");
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();
        if (params == null) {
            Log.warn("WindowSessionHook", "addSecureFlagForCurrentWindow failed, current layoutParams is null");
            return;
        }

        // ORing is idempotent, so calling this again on an already flagged window changes nothing.
        params.flags |= WindowManager.LayoutParams.FLAG_SECURE;

        if (window.getDecorView() != null) {
            View rootView = window.getDecorView();
            try {
                activity.getWindowManager().updateViewLayout(rootView, params);
            } catch (Exception e) {
                Log.warn("WindowSessionHook", "updateViewLayout failed", e);
            }
        } else {
            Log.warn("WindowSessionHook", "addSecureFlagForCurrentWindow failed, getDecorView return null");
        }
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
        // When disabled, arguments are neither flagged nor is any callback list wrapped.
        if (!enabled) {
            return HookInstaller.invokeUnwrapped(target, method, objects);
        }

        if (objects != null) {
            for (Object object : objects) {
                if (object == null) {
                    continue;
                }
                // Only the first LayoutParams argument is changed, because of the break below, and
                // it is changed in place before forwarding.
                if (object instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) object;

                    // FLAG_SECURE
                    params.flags |= WindowManager.LayoutParams.FLAG_SECURE;

                    // FLAG_DITHER
                    params.flags |= WindowManager.LayoutParams.FLAG_DITHER;

                    break;
                }
            }
        }

        // setSecure for SurfaceView by wrapping the callback list
        if (Build.VERSION.SDK_INT >= 26) {
            String methodName = method.getName();
            // For these method names, the first argument is taken to be the window object.
            // addToDisplayAsUser is checked only on API 30 and higher.
            if (objects != null && objects.length > 0 && (
                    methodName.equals("add") ||
                            methodName.equals("addToDisplay") ||
                            (Build.VERSION.SDK_INT >= 30 && methodName.equals("addToDisplayAsUser")))) {
                // Wrapping happens before the real call is forwarded.
                wrapStoppedCallbacks(objects[0]);
            }
        }

        return HookInstaller.invokeUnwrapped(target, method, objects);
    }

    private void wrapStoppedCallbacks(Object windowObject) {
        if (windowObject == null) {
            return;
        }
        try {
            // Follows the window object's mViewAncestor weak reference to the view root. Any
            // exception along this reflection chain is caught below and logged.
            WeakReference reference = (WeakReference) ReflectionHelper.findField(windowObject, "mViewAncestor").get(windowObject);
            Object viewRootObject = reference.get();
            if (viewRootObject == null) {
                Log.error("WindowSessionHook", "ViewRootImpl is null");
                return;
            }

            Field field = ReflectionHelper.findField(viewRootObject, "mWindowStoppedCallbacks");
            ArrayList list = (ArrayList) field.get(viewRootObject);
            // The instanceof check stops a window added again from being wrapped twice. A null
            // list also fails it and is replaced by a new empty SecureSurfaceCallbackList.
            if (!(list instanceof SecureSurfaceCallbackList)) {
                list = new SecureSurfaceCallbackList(list);
                // Writing the new list back into the view root makes it receive later additions.
                field.set(viewRootObject, list);
            }
        } catch (Exception e) {
            Log.error("WindowSessionHook", "hook mWindowStoppedCallbacks failed", e);
        }
    }
}
