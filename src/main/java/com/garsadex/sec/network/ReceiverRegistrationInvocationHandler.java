/*
 * Proxy handler for the activity manager object. While enabled, a registerReceiver call whose
 * filter holds a system download action gets its receiver argument swapped for a
 * DynamicReceiverWrapper. An unregisterReceiver call gets the same wrapper swapped back in, so the
 * system removes the binder it actually registered. Every call is finally forwarded to the real
 * target.
 */
package com.garsadex.sec.network;

import android.app.DownloadManager;
import android.content.IIntentReceiver;
import android.content.IntentFilter;

import com.garsadex.activityhook.HookInstaller;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class ReceiverRegistrationInvocationHandler implements InvocationHandler {

    private final Object target;
    /**
     * Maps each original receiver to its one wrapper. Registering the same receiver twice
     * therefore reuses one wrapper, and access is synchronized.
     */
    private final Map receiverMap;
    private boolean enabled = false;

    public ReceiverRegistrationInvocationHandler(Object target) {
        this.target = target;
        receiverMap = new HashMap();
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
        // When disabled, calls are forwarded unchanged and the map is neither read nor written.
        if (!enabled) {
            return HookInstaller.invokeUnwrapped(target, method, objects);
        }

        String methodName = method.getName();
        if (methodName.equals("registerReceiver")) {
            recordReceiver(objects);
        }
        else if (methodName.equals("unregisterReceiver")) {
            removeReceiver(objects);
        }
        return HookInstaller.invokeUnwrapped(target, method, objects);
    }

    private void recordReceiver(Object[] objects) {
        // Relies on registerReceiver carrying the receiver at index 2 and the filter at index 3.
        // Filters without either download action leave the arguments untouched.
        IntentFilter filter = (IntentFilter) objects[3];
        if (filter == null || !(filter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ||
            filter.hasAction(DownloadManager.ACTION_NOTIFICATION_CLICKED))) {
            return;
        }

        Object real_receiver = objects[2];
        DynamicReceiverWrapper wrapper;
        synchronized (receiverMap) {
            wrapper = (DynamicReceiverWrapper) receiverMap.get(real_receiver);
            if (wrapper == null) {
                // Assumes the receiver is an IIntentReceiver.Stub; any other type fails the cast.
                wrapper = new DynamicReceiverWrapper((IIntentReceiver.Stub) real_receiver);
                receiverMap.put(real_receiver, wrapper);
            }
        }
        // Editing the argument array in place is what makes the forwarded call register the
        // wrapper instead of the original.
        objects[2] = wrapper;
    }

    private void removeReceiver(Object[] objects) {
        // For unregisterReceiver the receiver is expected at index 0. Receivers that were never
        // wrapped are forwarded as given.
        Object real_receiver = objects[0];
        synchronized (receiverMap) {
            DynamicReceiverWrapper wrapper = (DynamicReceiverWrapper) receiverMap.get(real_receiver);
            if (wrapper != null) {
                objects[0] = wrapper;
            }
            // Removing a key that is absent changes nothing.
            receiverMap.remove(real_receiver);
        }
    }
}
