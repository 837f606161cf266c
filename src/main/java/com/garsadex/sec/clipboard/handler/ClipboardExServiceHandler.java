package com.garsadex.sec.clipboard.handler;

import android.content.Context;

import com.garsadex.activityhook.HookInstaller;
import com.garsadex.sec.clipboard.ClipboardServiceHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Proxy of the vendor clipboard-ex service (android.sec.clipboard.IClipboardService): while
 * enabled, secure clips are neither written to nor read from the vendor's clipboard history.
 */
public class ClipboardExServiceHandler implements InvocationHandler {
    private final Context context;
    private final Object clipboardExService;
    private final ClipboardServiceHandler serviceHandler;
    private final int mode;
    private boolean enabled = false;

    public ClipboardExServiceHandler(Context context, Object clipboardExService,
                                     ClipboardServiceHandler serviceHandler, int mode) {
        this.context = context;
        this.clipboardExService = clipboardExService;
        this.serviceHandler = serviceHandler;
        this.mode = mode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (enabled) {
            String name = method.getName();
            if (name.equals("UpdateClipboardDB") || name.equals("addData")) {
                return null;
            }
            if (name.equals("getData")) {
                return Collections.EMPTY_LIST;
            }
        }
        return HookInstaller.invokeUnwrapped(clipboardExService, method, args);
    }
}
