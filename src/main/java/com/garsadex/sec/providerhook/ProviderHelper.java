/*
 * Finds the package that hosts the content provider behind a Uri by asking the system activity
 * manager through reflection. The static blocks resolve several handles once per class load: the
 * current ActivityThread, its application thread, the activity manager, the getContentProvider
 * overload for this SDK, and the holder's info field. Any failure there leaves all of them null.
 * getPackageFromUri chains these handles, calls getContentProvider with the Uri authority and
 * reads packageName from the returned holder's ProviderInfo. Every failure path logs and returns
 * null instead of throwing.
 */
package com.garsadex.sec.providerhook;

import android.annotation.TargetApi;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 提供通过 ContentProvider 的 Uri 获取 Provider 所在的 App 包名
 */
public final class ProviderHelper {

    /**
     * Holder class name used by the next static block; it is set first because static initializers
     * run in source order. Below SDK 26 the holder is nested in IActivityManager, from 26 on it is
     * a top-level class.
     */
    private static String providerHolderClassName;

    static {
        if (Build.VERSION.SDK_INT < 26)
            providerHolderClassName = "android.app.IActivityManager$ContentProviderHolder";
        else
            providerHolderClassName = "android.app.ContentProviderHolder";
    }

    // android.app.ActivityThread.currentActivityThread()
    private static final Method currentActivityThreadMethod;
    // android.app.ActivityThread.getApplicationThread()
    private static final Method getApplicationThreadMethod;
    // android.app.ActivityManagerNative.getDefault()
    private static final Method getDefaultMethod;
    // android.app.IActivityManager.getContentProvider(...)
    private static final Method getContentProviderMethod;
    // android.app.IActivityManager$ContentProviderHolder.info
    private static final Field infoField;

    static {
        // Locals collect the handles so each final field is assigned exactly once after the try,
        // whether reflection succeeded or not.
        Method currentActivityThreadMethod_T = null;
        Method getApplicationThreadMethod_T = null;
        Method getDefaultMethod_T = null;
        Method getContentProviderMethod_T = null;
        Field infoField_T = null;
        try {
            Class<?> amThread = Class.forName("android.app.ActivityThread");
            currentActivityThreadMethod_T = amThread.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod_T.setAccessible(true);
            getApplicationThreadMethod_T = amThread.getDeclaredMethod("getApplicationThread");
            getApplicationThreadMethod_T.setAccessible(true);

            Class<?> amNative = Class.forName("android.app.ActivityManagerNative");
            getDefaultMethod_T = amNative.getDeclaredMethod("getDefault");
            getDefaultMethod_T.setAccessible(true);

            Class<?> appThread = Class.forName("android.app.IApplicationThread");

            Class<?> activityManagerInterface = Class.forName("android.app.IActivityManager");
            // The parameter list looked up here must match the arguments passed in the same SDK
            // branch of getPackageFromUri: 17 and up takes the thread, authority, user id and a
            // boolean; 16 drops the user id; older versions take only the thread and the
            // authority.
            if (Build.VERSION.SDK_INT >= 17) {
                getContentProviderMethod_T = activityManagerInterface.getDeclaredMethod("getContentProvider",
                        new Class[] {appThread, String.class, int.class, boolean.class}
                );
            } else if (Build.VERSION.SDK_INT >= 16) {
                getContentProviderMethod_T = activityManagerInterface.getDeclaredMethod("getContentProvider",
                        new Class[] {appThread, String.class, boolean.class}
                );
            } else {
                getContentProviderMethod_T = activityManagerInterface.getDeclaredMethod("getContentProvider",
                        new Class[] {appThread, String.class}
                );
            }
            getContentProviderMethod_T.setAccessible(true);

            Class<?> contentProviderHolder = Class.forName(providerHolderClassName);
            infoField_T = contentProviderHolder.getDeclaredField("info");
            infoField_T.setAccessible(true);

        } catch (Exception e) {
            // 任一反射失败则全部置空
            currentActivityThreadMethod_T = null;
            getApplicationThreadMethod_T = null;
            getDefaultMethod_T = null;
            getContentProviderMethod_T = null;
            infoField_T = null;
        }
        currentActivityThreadMethod = currentActivityThreadMethod_T;
        getApplicationThreadMethod = getApplicationThreadMethod_T;
        getDefaultMethod = getDefaultMethod_T;
        getContentProviderMethod = getContentProviderMethod_T;
        infoField = infoField_T;
    }

    public static String getPackageFromUri(Uri uri) {
        String packageName = null;

        // Checking one handle is enough, since the catch in the static block nulls all of them
        // together.
        if (currentActivityThreadMethod == null) {
            Log.error("ProviderHelper", "Not init yet or init failed");
            return packageName;
        }

        // ActivityThread.currentActivityThread().getApplicationThread();
        try {
            // The receiver is null because currentActivityThread and getDefault are static;
            // getApplicationThread is invoked on the returned thread object.
            Object activityThread = currentActivityThreadMethod.invoke(null);
            Object applicationThread = getApplicationThreadMethod.invoke(activityThread);

            // ActivityManagerNative.getDefault();
            Object activityManager = getDefaultMethod.invoke(null);

            Object contentProviderHolder = null;
            // ActivityManagerNative.getDefault().getContentProvider(...)
            if (Build.VERSION.SDK_INT >= 17) {
                contentProviderHolder = getContentProviderMethod.invoke(activityManager,
                        applicationThread,
                        stripUserId(uri.getAuthority()),
                        getUserId(uri.getAuthority()),
                        false
                );
            } else if (Build.VERSION.SDK_INT >= 16) {
                contentProviderHolder = getContentProviderMethod.invoke(activityManager,
                        applicationThread,
                        uri.getAuthority(),
                        false
                );
            } else {
                contentProviderHolder = getContentProviderMethod.invoke(activityManager,
                        applicationThread,
                        uri.getAuthority()
                );
            }
            // A null holder yields null with a log entry, instead of a NullPointerException from
            // the field read below.
            if (contentProviderHolder == null) {
                Log.error("ProviderHelper", "get ContentProviderHolder failed");
                return packageName;
            }
            // The info field is read from whichever holder class the static block resolved.
            ProviderInfo providerInfo = (ProviderInfo) infoField.get(contentProviderHolder);
            if (providerInfo == null) {
                Log.error("ProviderHelper", "get info field failed");
                return packageName;
            }

            packageName = providerInfo.packageName;

        } catch (Exception e) {
            Log.error("ProviderHelper", "getPackageFromUri failed", e);
        }
        return packageName;
    }

    /*
     * getContentProvider 方法的 authority 参数需要去掉 userId 的 authority。
     */
    private static String stripUserId(String authority) {
        if (authority == null) {
            return null;
        }
        return authority.substring(authority.lastIndexOf('@') + 1);
    }

    /*
     * getContentProvider 方法需要 userId。
     */
    @TargetApi(17)
    private static int getUserId(String authority) {
        // When the authority carries no user id, the default is the hash code of this process's
        // user handle.
        return parseUserId(authority, android.os.Process.myUserHandle().hashCode());
    }

    /*
     * 从 authority 中获取 userId
     */
    private static int parseUserId(String authority, int defaultUserId) {
        if (authority == null) {
            return defaultUserId;
        }
        int endIndex = authority.lastIndexOf('@');
        if (endIndex == -1) {
            return defaultUserId;
        }
        String userIdString = authority.substring(0, endIndex);
        try {
            return Integer.parseInt(userIdString);
        } catch (NumberFormatException e) {
            Log.warn("ProviderHelper", "Error parsing userId.", e);
            return -10000;
        }
    }
}
