/*
 * Filters what the app sees when it asks the package manager which activities handle an Intent.
 * While enabled, queryIntentActivities results for intercepted Intents are stripped of packages
 * the ShareChecker rejects; for capture actions on API 30 and above, extra results are merged in
 * first. resolveIntent keeps the system's answer only when it names an allowed package that is
 * neither the resolver nor the documents component, and otherwise decides from a fresh query.
 * Lists are unwrapped from and rewrapped into ParceledListSlice when the manager's flag says the
 * interface uses that type.
 */
package com.garsadex.sec.share;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.MediaStore;

import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sec.share.compat.PackageListBridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

class PackageManagerInvocationHandler implements InvocationHandler {
    final ShareRestrictionManager manager;
    private boolean enabled;
    private final Object target;

    public PackageManagerInvocationHandler(
            ShareRestrictionManager manager,
            Object target
    ) {
        this.manager = manager;
        enabled = false;
        this.target = target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (!enabled) {
            return HookInstaller.invokeUnwrapped(target, method, args);
        }

        String name = method.getName();
        if (name.equals("queryIntentActivities") &&
                manager.restrictionConfig.shouldIntercept((Intent)args[0])) {
            Intent intent = (Intent)args[0];
            Log.info("ShareRestrictionManager", "queryIntentActivities: " + intent);

            // Read from the Intent before addImageVideoCaptureResults briefly swaps its action;
            // this one flag is then applied to every entry below.
            boolean isClientDefault = manager.restrictionConfig.isClientDefault(intent);

            List<ResolveInfo> infos = invokeOriginalList(method, args);
            addImageVideoCaptureResults(method, intent, infos, args);
            // An Iterator is used so entries can be removed during the walk without
            // ConcurrentModificationException. Example: three results of which one package is
            // disallowed leave two.
            Iterator<ResolveInfo> iterator = infos.iterator();
            while (iterator.hasNext()) {
                ResolveInfo info = iterator.next();
                Log.info("ShareRestrictionManager", "queryIntentActivities ResolveInfo info: " + info.activityInfo.packageName);
                if (!manager.restrictionConfig.isPackageAllowed(info.activityInfo.packageName, isClientDefault)) {
                    iterator.remove();
                    Log.info("ShareRestrictionManager", "queryIntentActivities ResolveInfo remove: " + info.activityInfo.packageName);
                }
            }
            // 需要时包装回原接口的返回类型
            return manager.useParceledListSlice ? PackageListBridge.toParceledListSlice(infos) : infos;

        } else if (name.equals("resolveIntent") && manager.restrictionConfig.shouldIntercept((Intent)args[0])) {
            Intent intent = (Intent)args[0];
            Log.info("ShareRestrictionManager", "resolveIntent: " + intent);

            boolean isClientDefault = manager.restrictionConfig.isClientDefault(intent);
            ResolveInfo info = (ResolveInfo)HookInstaller.invokeUnwrapped(target, method, args);

            if (info == null || info.activityInfo == null) {
                return info;
            }

            // Built from the application's package and the activity name, so it can be compared
            // with the resolver and documents components found at start-up. A match to either is
            // never returned directly, even if its package is allowed.
            ComponentName resolveInfoComp = new ComponentName(
                    info.activityInfo.applicationInfo.packageName,
                    info.activityInfo.name
            );
            boolean isResolverOrDocumentsActivity = resolveInfoComp.equals(manager.resolverActivityComponent)
                    || resolveInfoComp.equals(manager.documentsActivityComponent);
            if (!isResolverOrDocumentsActivity &&
                    manager.restrictionConfig.isPackageAllowed(info.activityInfo.packageName, isClientDefault)) {
                return info;
            }

            // Re-queries with MATCH_DEFAULT_ONLY through the PackageManager captured at
            // construction to decide what replaces the rejected answer.
            List<ResolveInfo> infos = manager.packageManager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY
            );

            // No candidates gives null, and exactly one is returned as the resolution. Two or
            // more, e.g. three matches, resolve to the app's own resolver activity info.
            if (infos.size() <= 0) {
                return null;
            }

            if (infos.size() == 1) {
                return infos.get(0);
            }

            // From API 17 the copy constructor gives each caller a separate ResolveInfo. Earlier
            // levels lack that constructor and get the shared instance.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    new ResolveInfo(manager.resolverActivityInfo)
                    : manager.resolverActivityInfo;
        }
        return HookInstaller.invokeUnwrapped(target, method, args);
    }

    /**
     * On API 30 and above, adds results for substitute capture actions to an image or video
     * capture query. It skips this when a result from the package checked in the loop below is
     * already present. It swaps the Intent's action, repeats the original call with the same args,
     * appends any results and restores the action.
     */
    private void addImageVideoCaptureResults(Method method, Intent intent, List<ResolveInfo> results, Object[] args) throws Throwable {
        String action = intent.getAction();
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(action) &&
                !MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        boolean hasGarsadexCamera = false;
        for (ResolveInfo resolveInfo : results) {
            if (resolveInfo.activityInfo.packageName.equals("com.garsadex.emm.media")) {
                hasGarsadexCamera = true;
                break;
            }
        }

        if (!hasGarsadexCamera) {
            String garsadexAction = "";
            switch (action) {
                case MediaStore.ACTION_IMAGE_CAPTURE:
                    garsadexAction = "android.media.action.GARSADEX_CAPTURE";
                    break;
                case MediaStore.ACTION_VIDEO_CAPTURE:
                    garsadexAction = "android.media.action.GARSADEX_VIDEO_CAPTURE";
                    break;
            }
            // args[0] refers to this same Intent object, which is how the new action reaches the
            // repeated call. The restore below returns the caller's Intent to its original action.
            intent.setAction(garsadexAction);

            List<ResolveInfo> garsadexResults = invokeOriginalList(method, args);
            if (garsadexResults != null && !garsadexResults.isEmpty()) {
                results.addAll(garsadexResults);
            }

            intent.setAction(action);
        }
    }

    /**
     * Runs the original method and returns a plain List, unwrapping a ParceledListSlice when the
     * interface returns one. The caller then modifies that list in place.
     */
    private List<ResolveInfo> invokeOriginalList(Method method, Object[] args) throws Throwable {
        return manager.useParceledListSlice
                ? PackageListBridge.fromParceledListSlice(HookInstaller.invokeUnwrapped(target, method, args))
                : (List<ResolveInfo>) HookInstaller.invokeUnwrapped(target, method, args);
    }
}
