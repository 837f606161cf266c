/*
 * Installs reflective proxies over this process's clipboard service objects and switches them on
 * according to policy from EMMPolicyUpdateManager. hookClipboard picks one of three schemes from
 * detectHookSolution and keeps the handlers it creates. onPolicyUpdated turns each policy change
 * into a message for HookMessageHandler, which calls handleEnableMessage or applyDefaultPolicy on
 * the main thread. Both of those set flags and a permitted copy length through setPermission, then
 * enableHooks switches every installed handler on. hookClipboard must run before a policy message
 * is handled, or setPermission and enableHooks find null handlers and do nothing.
 */
package com.garsadex.sec.clipboard;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.garsadex.activityhook.HookException;
import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sec.clipboard.handler.ClipboardExServiceHandler;
import com.garsadex.sec.clipboard.handler.MiuiClipServiceHandler;
import com.garsadex.sec.emmconf.AppPolicyInfo;
import com.garsadex.sec.policyupdate.EMMPolicyUpdateManager;
import com.garsadex.sec.policyupdate.PolicyUpdateListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SystemClipboardHook implements PolicyUpdateListener {
    /**
     * Shared with HookMessageHandler for its log lines.
     */
    static final String TAG = "SystemClipboardHook";

    /**
     * Empty parameter list for the no-argument getDeclaredMethod lookups.
     */
    private static final Class[] NO_PARAMS = new Class[0];

    /**
     * Null until hookClipboard succeeds in creating it; every scheme creates it before anything
     * else.
     */
    private ClipboardServiceHandler serviceHandler = null;
    /**
     * Assigned only by scheme 1.
     */
    private ClipboardExServiceHandler exServiceHandler = null;
    /**
     * Assigned only by scheme 2.
     */
    private MiuiClipServiceHandler extraServiceHandler = null;

    /**
     * Field initializers run before the constructor body, so this handler already exists when
     * register hands out this.
     */
    private HookMessageHandler handler = new HookMessageHandler(this);

    /**
     * Runs once, during SystemClipboardHookHolder class initialization.
     */
    SystemClipboardHook() {
        EMMPolicyUpdateManager.getInstance().register(this);
    }

    public static SystemClipboardHook getInstance() {
        return SystemClipboardHookHolder.instance;
    }

    /**
     * Returns false if any reflective step throws. Handlers assigned before the failing step stay
     * in place; for example, in scheme 1 serviceHandler is kept while exServiceHandler stays null.
     * Scheme 0 returns true with only the main service handler created.
     */
    public boolean hookClipboard(Context context, int clipboardAccessFlag) {
        try {
            final int solution = detectHookSolution();
            Log.info(TAG,"hook solution: "+solution);

            switch (solution) {
                case 0:
                    serviceHandler = createServiceHandler(context, clipboardAccessFlag);
                    break;
                case 1:
                    serviceHandler = createServiceHandler(context, clipboardAccessFlag);
                    exServiceHandler = hookExService(context, null, clipboardAccessFlag);
                    break;
                case 2:
                    serviceHandler = createServiceHandler(context, clipboardAccessFlag);
                    extraServiceHandler = hookMiuiService();
                    break;
                // detectHookSolution only returns 0, 1 or 2, so this branch is not reached.
                default:
                    break;
            }
            Log.info(TAG, "Hook Clipboard Done.");
            return true;
        } catch (Exception e) {
            Log.error(TAG, "Hook Clipboard Failed.",e);
            return false;
        }
    }

    /**
     * Called on the main thread for message 1. Both Bundle values default to -1 when absent, so a
     * missing value and a real -1 both drop the message. For example, accessFlag 3 and
     * permittedCopyLen 100 lead to setPermission(3, 100) and then enableHooks.
     */
    final void handleEnableMessage(final Message msg) {
        if (null == msg) {
            Log.warn(TAG, "handleEnableClipboardMsg failed, reason: msg is null");
            return ;
        }
        final Bundle msgData = msg.getData();
        if (msgData == null){
            Log.warn(TAG, "handleEnableClipboardMsg failed, reason: get bundle from msg is null");
            return ;
        }
        final int accessFlag = msgData.getInt("accessFlag", -1);
        final int permitCopyLen = msgData.getInt("permittedCopyLen", -1);
        if (accessFlag != -1 && permitCopyLen != -1) {
            setPermission(accessFlag, permitCopyLen);
            enableHooks();
        } else {
            Log.warn(TAG, "handleEnableClipboardMsg failed, reason: accessFlag or permitCopyLen is invalid" + ",accessFlag: " + accessFlag + ",permitCopyLen: " + permitCopyLen);
        }
    }

    /**
     * Called for message 2, which is sent when the policy turns isolation off; the hooks are still
     * enabled, with flags 15 and length 0.
     */
    final void applyDefaultPolicy() {
        // policy disabled: fall back to all flags set and no permitted copy length
        setPermission(1 | 2 | 4 | 8, 0);
        enableHooks();
    }

    // 检查环境，决定hook方案
    private static int detectHookSolution() {
        // Probes run in order, and the first whose class, method and field all resolve wins; each
        // lookup throws when something is absent, and the empty catch moves on to the next probe.
        // The ClipboardExManager probe and the SemClipboardManager probe both return 1, since
        // hookExService accepts either class.
        try {
            ClipboardManager.class.getDeclaredMethod("getServiceEx", NO_PARAMS);
            ClipboardManager.class.getDeclaredField("sServiceEx");
            Class<?> clipboardManagerEx = Class.forName("android.sec.clipboard.ClipboardExManager");
            clipboardManagerEx.getDeclaredMethod("getService", NO_PARAMS);
            clipboardManagerEx.getDeclaredField("sService");
            return 1;
        } catch (Exception e) {
        }

        // Samsung
        try {
            Class<?> clipboardManagerEx = Class.forName("com.samsung.android.content.clipboard.SemClipboardManager");
            clipboardManagerEx.getDeclaredMethod("getService", NO_PARAMS);
            clipboardManagerEx.getDeclaredField("sService");
            return 1;
        } catch (Exception e) {
        }

        // Miui
        try {
            Class<?> clipboardManagerEx = Class.forName("miui.content.ClipServiceManagerExtra");
            clipboardManagerEx.getDeclaredMethod("getInstance", NO_PARAMS);
            clipboardManagerEx.getDeclaredField("mService");
            return 2;
        } catch (Exception e) {
        }

        // Default
        return 0;
    }

    /**
     * Passes a one-element array into ClipboardServiceCallback and reads slot 0 afterwards; if
     * HookInstaller has not called createHandler by the time it returns, the result is null.
     */
    private static ClipboardServiceHandler createServiceHandler(Context context, int clipboardAccessFlag)
            throws HookException {
        final ClipboardServiceHandler[] serviceHandlerRef = {null};
        HookInstaller.hookClipboard(new ClipboardServiceCallback(serviceHandlerRef, context, clipboardAccessFlag));
        return serviceHandlerRef[0];
    }

    /**
     * Scheme 1: wraps the extended clipboard service in one proxy and stores it in two static
     * fields, ClipboardManager.sServiceEx and sService of whichever extended manager class exists.
     * Both lookup paths therefore reach the same ClipboardExServiceHandler.
     */
    private static ClipboardExServiceHandler hookExService(Context context, ClipboardServiceHandler serviceHandler, int clipboardAccessFlag)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        //   Hook: ClipboardManager.getServiceEx()
        Method getServiceExMethod = ClipboardManager.class.getDeclaredMethod("getServiceEx", NO_PARAMS);
        getServiceExMethod.setAccessible(true);
        // A static method, so the receiver is null; the returned object is handed to the handler.
        final Object clipboardExManager = getServiceExMethod.invoke(null);

        final ClipboardExServiceHandler exServiceHandler = new ClipboardExServiceHandler(context, clipboardExManager, serviceHandler, clipboardAccessFlag);
        final Class[] proxyClassNames = {Class.forName("android.sec.clipboard.IClipboardService")};
        // The proxy implements only IClipboardService; Field.set throws IllegalArgumentException
        // if a target field's type does not accept it.
        final Object sServiceExProxy = Proxy.newProxyInstance(proxyClassNames[0].getClassLoader(), proxyClassNames, exServiceHandler);

        // ClipboardManager.sServiceEx
        Field sServiceExField = ClipboardManager.class.getDeclaredField("sServiceEx");
        sServiceExField.setAccessible(true);
        sServiceExField.set(null, sServiceExProxy);

        // Hook ClipboardExManager
        Class<?> clipboardExManagerClass = null;
        // Falls back to SemClipboardManager when ClipboardExManager is absent. If both are absent,
        // the ClassNotFoundException reaches hookClipboard after sServiceEx has already been
        // replaced.
        try {
            clipboardExManagerClass = Class.forName("android.sec.clipboard.ClipboardExManager");
        } catch (Exception e) {
            Log.warn(TAG, "Find ClipboardExManager failed, try another.");
            clipboardExManagerClass = Class.forName("com.samsung.android.content.clipboard.SemClipboardManager");
        }
        Method setServiceMethod = clipboardExManagerClass.getDeclaredMethod("getService", NO_PARAMS);
        setServiceMethod.setAccessible(true);
        // The return value is discarded. If this getter fills sService lazily, calling it before
        // the set below stops that fill from replacing the proxy afterwards.
        setServiceMethod.invoke(null);
        // ClipboardExManager.sService
        // SemClipboardManager.sService
        Field sServiceField = clipboardExManagerClass.getDeclaredField("sService");
        sServiceField.setAccessible(true);
        sServiceField.set(null, sServiceExProxy);
        return exServiceHandler;
    }

    /**
     * Scheme 2: replaces the instance field mService of the ClipServiceManagerExtra singleton with
     * a proxy over IClipServiceExtra, backed by a MiuiClipServiceHandler that holds the original
     * service.
     */
    private static MiuiClipServiceHandler hookMiuiService()
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> clipboardManagerExtraClass = Class.forName("miui.content.ClipServiceManagerExtra");
        Method getInstanceMethod = clipboardManagerExtraClass.getDeclaredMethod("getInstance", NO_PARAMS);
        getInstanceMethod.setAccessible(true);
        final Object ClipServiceManagerExtra = getInstanceMethod.invoke(null);
        // ClipServiceManagerExtra.mService
        final Field mServiceField = clipboardManagerExtraClass.getDeclaredField("mService");
        mServiceField.setAccessible(true);
        // Read before the set below, so the handler keeps the original service rather than the
        // proxy.
        final Object service = mServiceField.get(ClipServiceManagerExtra);
        final MiuiClipServiceHandler serviceHandler = new MiuiClipServiceHandler(service);
        Class[] proxyClassNames = {Class.forName("miui.content.IClipServiceExtra")};
        mServiceField.set(ClipServiceManagerExtra, Proxy.newProxyInstance(proxyClassNames[0].getClassLoader(), proxyClassNames, serviceHandler));
        return serviceHandler;
    }

    /**
     * Only queues a message, so handler state changes on the main looper whatever thread calls
     * this. With isolation enabled, clipboardMode becomes the access flag and allowCopySize the
     * permitted length. With isolation disabled, message 2 applies the default. A null policy
     * queues nothing.
     */
    @Override
    public void onPolicyUpdated() {
        AppPolicyInfo appPolicyInfo = EMMPolicyUpdateManager.getInstance().getAppPolicyInfo();
        if (null == appPolicyInfo) {
            Log.warn(TAG, "onPolicyUpdated failed, reason: appPolicyInfo is null");
            return;
        }
        boolean policyUpdated = appPolicyInfo.clipboardIsolationEnabled;
        int limitMode = appPolicyInfo.clipboardMode;
        int allowCopySize = appPolicyInfo.allowCopySize;
        Log.info(TAG, "onPolicyUpdated: enable(" + policyUpdated + ")");
        if (policyUpdated) {
            sendEnableMessage(limitMode, allowCopySize);
        } else {
            sendDisableMessage();
        }
    }

    /**
     * The Bundle keys must match the ones handleEnableMessage reads.
     */
    private void sendEnableMessage(final int accessFlag, final int permitCopyLen) {
        final Message msg = new Message();
        msg.what = 1;
        final Bundle clipboardInfoData = new Bundle();
        clipboardInfoData.putInt("accessFlag", accessFlag);
        clipboardInfoData.putInt("permittedCopyLen", permitCopyLen);
        msg.setData(clipboardInfoData);
        handler.sendMessage(msg);
    }

    private void sendDisableMessage() {
        handler.sendEmptyMessage(2);
    }

    /**
     * clipboard相关的api profile hook
     */
    public void enableHooks() {
        // No path here switches a handler off. Null handlers, from unused schemes or from
        // hookClipboard not having run, are skipped.
        if (serviceHandler != null) {
            serviceHandler.setEnabled(true);
        }
        if (exServiceHandler != null) {
            exServiceHandler.setEnabled(true);
        }
        if (extraServiceHandler != null) {
            extraServiceHandler.setEnabled(true);
        }
    }

    /**
     * Only the main service handler receives flags and length; the ex and extra handlers are only
     * switched on by enableHooks. Does nothing before hookClipboard has created serviceHandler.
     */
    public void setPermission(final int accessFlag, final int permitCopyLen) {
        if (serviceHandler != null) {
            serviceHandler.setClipboardPolicy(accessFlag, permitCopyLen);
        }
    }
}
