/*
 * Installs and coordinates hooks that redirect outgoing Intents to in-app chooser, resolver or
 * disallow screens and filter package-query results by the ShareChecker. create builds the manager
 * and installs hooks on the main-thread handler callback, the client-transaction handler, the
 * activity manager and the package manager. Only if that succeeds does it register for policy
 * updates. Each hook keeps a back-reference here, calls redirectIntent or reads these fields, and
 * is switched by enableHooks and disableHooks. Policy updates arriving off the main thread are
 * posted through ShareHandler. hookInstrumentation is a separate path that swaps ActivityThread's
 * Instrumentation for a generated proxy.
 */
package com.garsadex.sec.share;

import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.activityhook.ClientTransactionHooker;
import com.garsadex.activityhook.HookInstaller;
import com.garsadex.activityhook.InstrumentationProxy;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.classloaderhook.ReflectionHelper;
import com.garsadex.dex.proxy.DexProxyBuilder;
import com.garsadex.sec.emmconf.AppPolicyInfo;
import com.garsadex.sec.intentcheck.ProviderSafeMode;
import com.garsadex.sec.intentcheck.SafeComponentResolver;
import com.garsadex.sec.policyupdate.EMMPolicyUpdateManager;
import com.garsadex.sec.policyupdate.PolicyUpdateListener;
import com.garsadex.sec.providerhook.ContentProviderHook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShareRestrictionManager implements PolicyUpdateListener {
    final Context context;
    final PackageManager packageManager;
    final ClassLoader classLoader;
    final ComponentName resolverActivityComponent;
    final ComponentName documentsActivityComponent;
    final ResolveInfo resolverActivityInfo;
    /**
     * When true, the package-manager hook unwraps and rewraps ParceledListSlice results around its
     * filtering.
     */
    final boolean useParceledListSlice;
    final ShareChecker restrictionConfig;
    /**
     * Assigned in installHooks before any later step can fail, so it is non-null on any manager
     * create returns; enableHooks and disableHooks rely on that.
     */
    private HandlerCallbackProxy handlerCallbackProxy;
    /**
     * The three handler fields are filled in by the hook factories when HookInstaller calls
     * createHandler. Any of them may stay null, e.g. launchActivityProxy below API 28, so callers
     * null-check them.
     */
    LaunchActivityInvocationHandler launchActivityProxy;
    ActivityManagerInvocationHandler activityManagerProxy;
    PackageManagerInvocationHandler packageManagerProxy;
    /**
     * Set by ActivityManagerHookFactory; both launch hooks use it to resolve the calling package.
     */
    ShareIntents intentRouter;
    private ShareHandler shareHandler = new ShareHandler(this);

    private final String chooserActivityAction;
    /**
     * Both maps are keyed by Intent.FilterComparison, so Intents that match on filter fields share
     * an entry regardless of extras. The getter and setter for last choices use this map;
     * redirectIntent reads only the next one, filled by setResolveInfoForIntent.
     */
    private final Map lastChosenResolveInfos = new HashMap();
    private final Map resolveInfoByIntent = new HashMap();

    /**
     * packageManager must be assigned before the find helpers run, since each one queries it.
     */
    private ShareRestrictionManager(Context context, ShareChecker shareChecker) {
        this.context = context;
        this.restrictionConfig = shareChecker;
        classLoader = this.context.getClassLoader();
        packageManager = this.context.getPackageManager();
        resolverActivityComponent = findResolverActivityComponent();
        documentsActivityComponent = findDocumentsActivityComponent();
        chooserActivityAction = findChooserActivityAction();
        resolverActivityInfo = findResolverActivityInfo();
        useParceledListSlice = HookInstaller.isIntentQueryReturnCompatible();
        Log.info(
                "ShareRestrictionManager",
                "ResolverActivityComp: " + resolverActivityComponent + "\n"
                        + "DocumentsActivityComp: " + documentsActivityComponent + "\n"
                        + "ChooserActivityAction: " + chooserActivityAction + "\n"
                        + "MyResolverActivityInfo: " + resolverActivityInfo + "\n"
                        + "UseParceledListSlice: " + useParceledListSlice
        );
    }

    /**
     * Returns null, registering nothing, when hook installation throws at any step; callers must
     * handle a null result.
     */
    public static ShareRestrictionManager create(Context context, ShareChecker shareChecker) {
        ShareRestrictionManager manager = new ShareRestrictionManager(context, shareChecker);
        if (manager.installHooks()) {
            EMMPolicyUpdateManager.getInstance().register(manager);
            return manager;
        }
        return null;
    }

    /**
     * Hands the ShareChecker to an InstrumentationProxy; a null proxy is ignored.
     */
    public void registerCallback(InstrumentationProxy proxy) {
        if (proxy != null) {
            proxy.setShareChecker(restrictionConfig);
        }
    }

    /**
     * Replaces ActivityThread's mH.mCallback with a proxy that keeps the old callback for
     * delegation, then has HookInstaller wrap the client-transaction handler (API 28+), activity
     * manager and package manager. Those factories store their handlers here. Hooks are enabled
     * only after every install step succeeds. Any exception returns false, and handlers already
     * placed stay in their initial disabled state.
     */
    private boolean installHooks() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object activityThread = currentActivityThreadMethod.invoke(null);

            Field mH = ReflectionHelper.findField(activityThread, "mH");
            Object handler = mH.get(activityThread);
            Field mCallback = ReflectionHelper.findField(handler, "mCallback");
            Object mCallbackOld = mCallback.get(handler);
            this.handlerCallbackProxy = new HandlerCallbackProxy(this, (Handler.Callback) mCallbackOld);
            mCallback.set(handler, handlerCallbackProxy);

            if (Build.VERSION.SDK_INT >= 28) {
                ClientTransactionHooker.hookClientTransactionHandler(new LaunchActivityHookFactory(this));
            }
            HookInstaller.hookActivityManager(new ActivityManagerHookFactory(this));

            // The object returned for the package-manager hook is also written into the app
            // PackageManager's mPM field, so calls through that PackageManager reach it.
            Object iPM = HookInstaller.hookPackageManager(new PackageManagerHookFactory(this));
            PackageManager pm = context.getPackageManager();
            Field mPM = ReflectionHelper.findField(pm, "mPM");
            mPM.set(pm, iPM);

            handlerCallbackProxy.setEnabled(true);

            if (launchActivityProxy != null) {
                launchActivityProxy.setEnabled(true);
            }

            if (activityManagerProxy != null) {
                activityManagerProxy.setEnabled(true);
            }

            if (packageManagerProxy != null) {
                packageManagerProxy.setEnabled(true);
            }

            return true;
        } catch (Exception e) {
            Log.error("ShareRestrictionManager", "installHook failed", e);
            return false;
        }
    }

    /**
     * Reached via ShareHandler on the main thread. A null message, a missing bundle or an absent
     * accessFlag (read with -1 as the sentinel) leaves the policy and hooks unchanged. A missing
     * whitelist is passed on as null, not as an empty set, and duplicate entries collapse in the
     * HashSet.
     */
    void handleEnableShareIsolateMessage(Message msg) {
        if (msg == null) {
            Log.warn("ShareRestrictionManager", "handleEnableShareIsolateMsg failed, reason: msg is null");
            return;
        }

        Bundle bundle = msg.getData();
        if (bundle == null) {
            Log.warn("ShareRestrictionManager", "handleEnableShareIsolateMsg failed, reason: get bundle from msg is null");
            return;
        }

        int accessFlag = bundle.getInt("accessFlag", -1);
        ArrayList<String> whiteListArray = bundle.getStringArrayList("whiteList");
        if (accessFlag == -1) {
            Log.warn("ShareRestrictionManager", "handleEnableShareIsolateMsg failed, reason: accessFlag from bundle is null");
            return;
        }
        Set<String> whiteList = null;
        if (whiteListArray != null) {
            whiteList = new HashSet<>(whiteListArray);
        }

        restrictionConfig.updatePolicy(accessFlag, whiteList);
        enableHooks();
    }

    /**
     * Called by ShareHandler for disable messages, so it already runs on the main thread.
     */
    final void disableHooksOnMainThread() {
        disableHooks();
    }

    @Override
    public void onPolicyUpdated() {
        AppPolicyInfo appPolicyInfo = EMMPolicyUpdateManager.getInstance().getAppPolicyInfo();
        if (appPolicyInfo == null) {
            Log.warn("ShareRestrictionManager", "onPolicyUpdated failed, reason: appPolicyInfo is null");
            return;
        }
        boolean enable = appPolicyInfo.shareIsolationEnabled;
        int accessFlag = appPolicyInfo.shareMode;
        Set<String> whiteList = appPolicyInfo.whiteList;
        Log.info("ShareRestrictionManager", "onPolicyUpdated: enable(" + enable + ")");
        // Example: an enabling update on a background thread is copied into a message bundle and
        // applied later on the main thread. The same update on the main thread updates the checker
        // and enables the hooks at once.
        if (enable) {
            if (isMainThread()) {
                restrictionConfig.updatePolicy(accessFlag, whiteList);
                enableHooks();
            } else {
                sendEnableMessage(accessFlag, whiteList);
            }
        } else {
            if (isMainThread()) {
                disableHooks();
            } else {
                sendDisableMessage();
            }
        }
    }

    private boolean isMainThread() {
        // Compares looper identity; a thread without a looper gets null here and counts as not the
        // main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Uses the bundle keys handleEnableShareIsolateMessage reads back. A null whitelist is stored
     * as null, so it arrives as null.
     */
    private void sendEnableMessage(int accessFlag, Set<String> whiteList) {
        Message message = new Message();
        message.what = ShareHandler.MSG_ENABLE_SHARE_ISOLATE;
        Bundle bundle = new Bundle();
        bundle.putInt("accessFlag", accessFlag);
        bundle.putStringArrayList("whiteList", whiteList != null ? new ArrayList<>(whiteList) : null);
        message.setData(bundle);
        shareHandler.sendMessage(message);
    }

    private void sendDisableMessage() {
        shareHandler.sendEmptyMessage(ShareHandler.MSG_DISABLE_SHARE_ISOLATE);
    }

    /**
     * Switches on every hook that was installed; the null checks cover handlers whose factory
     * never ran.
     */
    public void enableHooks() {
        handlerCallbackProxy.setEnabled(true);
        if (launchActivityProxy != null) {
            launchActivityProxy.setEnabled(true);
        }

        if (activityManagerProxy != null) {
            activityManagerProxy.setEnabled(true);
        }

        if (packageManagerProxy != null) {
            packageManagerProxy.setEnabled(true);
        }
    }

    /**
     * Hooks stay installed while disabled and simply forward calls unchanged.
     */
    public void disableHooks() {
        handlerCallbackProxy.setEnabled(false);
        if (launchActivityProxy != null) {
            launchActivityProxy.setEnabled(false);
        }

        if (activityManagerProxy != null) {
            activityManagerProxy.setEnabled(false);
        }

        if (packageManagerProxy != null) {
            packageManagerProxy.setEnabled(false);
        }
    }

    /**
     * Rewrites an outgoing Intent in place and returns it. Intents the ShareChecker does not
     * intercept come back untouched. Chooser Intents, matched by the platform action or by the
     * action Intent.createChooser produced at start-up, go to the in-app ChooserActivity. Other
     * Intents go to DisallowShareActivity when external-sdcard sharing is disallowed. Otherwise
     * they are resolved below, and known content-URI prefixes are then rewritten.
     */
    final Intent redirectIntent(Intent intent) {
        Log.info("ShareRestrictionManager", "start: " + intent);

        if (!restrictionConfig.shouldIntercept(intent)) {
            return intent;
        }

        if ("android.intent.action.CHOOSER".equals(intent.getAction())
                || TextUtils.equals(chooserActivityAction, intent.getAction())) {
            intent.setClass(context, ChooserActivity.class);
        } else {

            // 不允许外发时跳转到DisallowShareActivity
            if (restrictionConfig.isExternalSdcardDisallowed(intent)) {
                intent.setClass(context, DisallowShareActivity.class);
                intent.putExtra("extra_not_allow_external_sdcard", true);
                return intent;
            }

            List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // The labelled do-while(false) runs once and lets each case break out to the shared
            // URI step; break resolve leaves from inside the inner for loop. No match throws
            // unless a safe component type applies, in which case the Intent goes to
            // DisallowShareActivity. One match is targeted directly. Several matches reuse a
            // remembered choice if it is still among them, or else open ResolverActivity.
            resolve:
            do {
                if (infos.isEmpty()) {
                    ProviderSafeMode safeMode = SafeComponentResolver.resolve(intent);
                    // 找不到合适的界面且不属于安全组件时抛出异常
                    if (safeMode == ProviderSafeMode.NONE) {
                        throw new ActivityNotFoundException("No Activity match intent " + intent);
                    }

                    intent.setComponent(new ComponentName(context, DisallowShareActivity.class));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The extra carries the ProviderSafeMode ordinal, so reordering that enum's
                    // constants changes the value received.
                    intent.putExtra("extra_safe_component_type", safeMode.ordinal());
                    break;
                }

                if (infos.size() == 1) {
                    ActivityInfo info = infos.get(0).activityInfo;
                    intent.setComponent(new ComponentName(info.packageName, info.name));
                    break;
                }

                // Looked up by filter fields only. The remembered entry is used only if an
                // activity with the same package and class name is among the current results;
                // otherwise control falls through to ResolverActivity.
                ResolveInfo lastChosenResolveInfo = (ResolveInfo) resolveInfoByIntent.get(new Intent.FilterComparison(intent));
                if (lastChosenResolveInfo != null) {
                    for (ResolveInfo resolveInfo : infos) {
                        if (isSameActivity(lastChosenResolveInfo, resolveInfo)) {
                            intent.setComponent(new ComponentName(
                                    lastChosenResolveInfo.activityInfo.packageName,
                                    lastChosenResolveInfo.activityInfo.name
                            ));
                            break resolve;
                        }
                    }
                }

                // setClass replaces any component set earlier while keeping the action, data and
                // extras.
                intent.setClass(context, ResolverActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                Log.info("ShareRestrictionManager", "start ResolverActivity: " + intent.toUri(0));
            } while (false);

            Log.info("ShareRestrictionManager", "start ResolverActivity: " + intent.toUri(0));

            // 将匹配的uri前缀替换为对应的原始路径
            Uri data = intent.getData();
            if (data != null) {
                String authority = data.getAuthority();
                if (authority != null) {
                    String maybeContent = data.toString();
                    Log.info("ShareRestrictionManager", "Authority = " + data.getAuthority() +
                            ", uri = " + maybeContent);
                    // sourceUris and targetUris are parallel arrays. The first prefix that matches
                    // is replaced by the entry at the same index, and the loop stops. replaceFirst
                    // treats the source entry as a regular expression.
                    for (int i = 0; i < ContentProviderHook.sourceUris.length; i++) {
                        if (!maybeContent.startsWith(ContentProviderHook.sourceUris[i]))
                            continue;

                        String rootPathUri = maybeContent.replaceFirst(
                                ContentProviderHook.sourceUris[i],
                                ContentProviderHook.targetUris[i]);
                        // setData alone would clear the MIME type, so setDataAndType passes the
                        // existing type back in.
                        intent.setDataAndType(Uri.parse(rootPathUri), intent.getType());
                        break;
                    }
                }
            }

            Log.info("ShareRestrictionManager", "Final Intent:" + intent.toUri(0));
        }

        return intent;
    }

    /**
     * Returns null when no choice was stored for an Intent with equal filter fields.
     */
    public ResolveInfo getLastChosenResolveInfo(Intent intent) {
        Log.info("ShareRestrictionManager", "getLastChoosenResolveInfo: " + intent);
        return (ResolveInfo) lastChosenResolveInfos.get(new Intent.FilterComparison(intent));
    }

    /**
     * A later call for an Intent with equal filter fields overwrites the stored choice.
     */
    public void setLastChosenResolveInfo(Intent intent, ResolveInfo resolveInfo) {
        Log.info("ShareRestrictionManager", "updateLastChoosenResolveInfo: " + intent);
        lastChosenResolveInfos.put(new Intent.FilterComparison(intent), resolveInfo);
    }

    /**
     * Fills the map that redirectIntent consults when an Intent has several matches.
     */
    public void setResolveInfoForIntent(Intent intent, ResolveInfo resolveInfo) {
        resolveInfoByIntent.put(new Intent.FilterComparison(intent), resolveInfo);
    }

    /**
     * Two nulls count as the same activity. Otherwise it compares package and class name, which
     * requires activityInfo on both.
     */
    private static boolean isSameActivity(ResolveInfo resolveInfo0, ResolveInfo resolveInfo1) {
        if (resolveInfo0 == null && resolveInfo1 == null) {
            return true;
        }
        if (resolveInfo0 == null || resolveInfo1 == null) {
            return false;
        }
        return TextUtils.equals(
                resolveInfo0.activityInfo.packageName,
                resolveInfo1.activityInfo.packageName
        ) && TextUtils.equals(resolveInfo0.activityInfo.name, resolveInfo1.activityInfo.name);
    }

    /**
     * Resolves a MAIN/LAUNCHER Intent; resolveIntent's hook compares results against this
     * component, which may be null if nothing resolves.
     */
    private ComponentName findResolverActivityComponent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent.resolveActivity(packageManager);
    }

    /**
     * Resolves a GET_CONTENT Intent for any type; the result may be null.
     */
    private ComponentName findDocumentsActivityComponent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        return intent.resolveActivity(packageManager);
    }

    /**
     * Gives the action carried by a chooser Intent on this platform, so redirectIntent also
     * recognises chooser Intents whose action differs from ACTION_CHOOSER.
     */
    private String findChooserActivityAction() {
        Intent temp = Intent.createChooser(new Intent(Intent.ACTION_MAIN), "");
        return temp != null ? temp.getAction() : null;
    }

    /**
     * Prefers the entry the package manager returns for the app's own ResolverActivity. If the
     * query is empty, it builds a ResolveInfo by hand whose activityInfo may be null.
     */
    private ResolveInfo findResolverActivityInfo() {
        Intent intent = new Intent(context, ResolverActivity.class);
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
        if (infos != null && !infos.isEmpty()) {
            return infos.get(0);
        } else {
            ResolveInfo info = new ResolveInfo();
            info.resolvePackageName = context.getPackageName();
            info.activityInfo = intent.resolveActivityInfo(packageManager, 0);
            return info;
        }
    }

    /**
     * Replaces ActivityThread.mInstrumentation with a DexProxyBuilder proxy, cached in the app's
     * private dexfile directory, whose handler redirects execStartActivity. Any failure is logged
     * without the exception and leaves the original Instrumentation in place.
     */
    public void hookInstrumentation() {
        try {
            Class activityThreadClass = Class
                    .forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object activityThread = currentActivityThreadMethod.invoke(null);

            Method getInstrumentationMethod = activityThreadClass.getDeclaredMethod("getInstrumentation");
            getInstrumentationMethod.setAccessible(true);
            Instrumentation instrumentationOrigin = (Instrumentation) getInstrumentationMethod
                    .invoke(activityThread);

            // 代理instrumentation
            Object instrumentationProxy = DexProxyBuilder
                    .forClass(Instrumentation.class)
                    .dexCache(HookedApplication.getInstance().getDir("dexfile", Context.MODE_PRIVATE))
                    .handler(new InstrumentationInvocationHandler(this, instrumentationOrigin))
                    .build();

            // 替换为代理instrumentation
            Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
            mInstrumentationField.setAccessible(true);
            mInstrumentationField.set(activityThread, instrumentationProxy);

        } catch (Exception e) {
            Log.error("ShareRestrictionManager", "hook instrumentation failed");
        }
    }
}
