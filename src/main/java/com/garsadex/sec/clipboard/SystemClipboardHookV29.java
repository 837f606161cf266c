/*
 * Installs clipboard interception built on SecureClipboardService and switches it on according to
 * policy from EMMPolicyUpdateManager. hookClipboard installs the main service handler through
 * HookInstaller and, for scheme 2, a proxy over ClipServiceManagerExtra.mService. onPolicyUpdated
 * queues a message on HookV29MessageHandler, which calls handleEnableMessage or applyDefaultPolicy
 * on the main thread. Those pass flags and a permitted copy length to SecureClipboardService and
 * switch both handlers on. A policy message handled before hookClipboard only logs a warning in
 * setPermission.
 */
package com.garsadex.sec.clipboard;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.garsadex.activityhook.HookException;
import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sec.clipboard.handler.MiuiClipServiceHandler;
import com.garsadex.sec.emmconf.AppPolicyInfo;
import com.garsadex.sec.policyupdate.EMMPolicyUpdateManager;
import com.garsadex.sec.policyupdate.PolicyUpdateListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SystemClipboardHookV29 implements PolicyUpdateListener {
    /**
     * Shared with HookV29MessageHandler for its log lines.
     */
    static final String TAG = "SystemClipboardHookV29";

    private static final Class[] NO_PARAMS = new Class[0];

    /**
     * Null until hookClipboard creates it; while it is null, setPermission logs and skips.
     */
    private SecureClipboardService serviceHandler = null;
    /**
     * Assigned only by scheme 2.
     */
    private MiuiClipServiceHandler extraServiceHandler = null;

    /**
     * Initialized before the constructor body, so it exists when register hands out this.
     */
    private HookV29MessageHandler handler = new HookV29MessageHandler(this);

    /**
     * Runs once, during SystemClipboardHookV29Holder class initialization.
     */
    SystemClipboardHookV29() {
        EMMPolicyUpdateManager.getInstance().register(this);
    }

    public static SystemClipboardHookV29 getInstance() {
        return SystemClipboardHookV29Holder.instance;
    }

    /**
     * Schemes 0 and 1 are handled alike here, and no extended service is hooked. Returns false if
     * a reflective step throws, keeping any handler assigned before it.
     */
    public boolean hookClipboard(Context context, int clipboardAccessFlag) {
        try {
            final int solution = detectHookSolution();
            Log.info(TAG,"hook solution: "+solution);

            switch (solution) {
                case 0:
                case 1:
                    serviceHandler = createServiceHandler(context, clipboardAccessFlag);
                    break;
                case 2:
                    serviceHandler = createServiceHandler(context, clipboardAccessFlag);
                    extraServiceHandler = hookMiuiService();
                    break;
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
     * Main-thread handler for message 1. -1 is the Bundle default, so a missing value and a real
     * -1 both drop the message. For example, flags 3 and length 100 reach
     * setFlagsAndPermittedLen(3, 100).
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
     * Handles message 2, which is sent when isolation is disabled: flags 15 and length 0, with the
     * hooks still enabled.
     */
    final void applyDefaultPolicy() {
        // policy disabled: fall back to all flags set and no permitted copy length
        setPermission(1 | 2 | 4 | 8, 0);
        enableHooks();
    }

    // 检查环境，决定hook方案
    private static int detectHookSolution() {
        // The first probe to resolve fully wins. Both extended-manager probes yield 1, which
        // hookClipboard treats like 0.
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
     * Reads slot 0 after HookInstaller returns; the result is null if createHandler was not called
     * by then.
     */
    private static SecureClipboardService createServiceHandler(Context context, int clipboardAccessFlag)
            throws HookException {
        final SecureClipboardService[] serviceHandlerRef = {null};
        HookInstaller.hookClipboard(new ClipboardV29ServiceCallback(serviceHandlerRef, context, clipboardAccessFlag));
        return serviceHandlerRef[0];
    }

    /**
     * Wraps the original mService of the ClipServiceManagerExtra singleton and stores a proxy over
     * IClipServiceExtra in its place.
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
     * Queues message 1 with clipboardMode and allowCopySize when isolation is enabled, and message
     * 2 otherwise. A null policy queues nothing.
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
     * The Bundle keys must match those read by handleEnableMessage.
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
    private void enableHooks() {
        // Only switches handlers on, skipping any that are null; nothing here switches one off.
        if (serviceHandler != null) {
            serviceHandler.setEnabled(true);
        }
        if (extraServiceHandler != null) {
            extraServiceHandler.setEnabled(true);
        }
    }

    private void setPermission(final int accessFlag, final int permitCopyLen) {
        if (serviceHandler == null) {
            Log.warn(TAG, "setPermission skipped, reason: serviceHandler is null");
            return;
        }
        serviceHandler.setFlagsAndPermittedLen(accessFlag, permitCopyLen);
    }
}
