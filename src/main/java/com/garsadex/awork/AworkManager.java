/*
 * Keeps this app in touch with a companion aWork app and launches it. init() looks for an activity
 * handling the pull action in either of two package names. Only when one is found does it register
 * three broadcast receivers. Those receivers read and write the package-private fields listener,
 * lastStartTime and userCancelledUpdate directly, so that state is shared between this singleton
 * and the receiver classes. The launch methods aim explicit intents at the package init found, so
 * they target nothing specific until init has run. The work-area and update launches also hand
 * over this app's package, task id, task base intent and current SafeConfig values.
 */
package com.garsadex.awork;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garsadex.activitylock.LockActivityForWork;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.watcher.AWorkWatcher;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 维护跟aWork之间的联系：
 * 1. 侦听aWork状态的变化
 * 2. 通知和启动aWork
 */
public class AworkManager {

    /**
     * Package-private so the receiver classes can log under the same tag.
     */
    static final String LOG_TAG = "AWorkManager";

    /**
     * 两次启动aWork之间的最小间隔
     */
    private static final long startIntervalMs = TimeUnit.SECONDS.toMillis(5);

    /**
     * Volatile so that a thread taking the unsynchronized fast path in getInstance sees a fully
     * constructed object.
     */
    private static volatile AworkManager instance = null;

    /**
     * 返回单例（未初始化）
     */
    public static AworkManager getInstance(Context context) {
        // The volatile field is read once into a local so the common path costs a single volatile
        // read.
        AworkManager mgr = instance;
        if (mgr == null) {
            synchronized (AworkManager.class) {
                // Checked again under the lock because another thread may have created the
                // instance between the first check and acquiring the lock.
                mgr = instance;
                if (mgr == null) {
                    // Only the application context is kept, so the singleton never holds an
                    // Activity; the context passed on later calls is ignored.
                    mgr = new AworkManager(context.getApplicationContext());
                    instance = mgr;
                }
            }
        }
        return mgr;
    }

    private final Context context;

    /**
     * Watcher used by the launch methods (suppressSilentLogin), notifyLoginState (start) and
     * releaseNotifier (requestCheck).
     */
    private final AWorkWatcher notifier;

    /**
     * Shared WorkConfig instance; only hasLoginSession queries it.
     */
    private final WorkConfig sessionSource;

    /**
     * Private, so getInstance is the only way to create the manager.
     */
    private AworkManager(Context context) {
        this.context = context;
        this.sessionSource = WorkConfig.getInstance();
        this.notifier = new AWorkWatcher(this.context);
    }

    /**
     * Guards init and uninit so receivers are registered at most once per init/uninit pair.
     */
    private boolean initialized = false;

    /**
     * Null until init finds a matching package, and it stays null if neither candidate is
     * installed.
     */
    String aworkPackage = null;

    /**
     * Set only by init and never cleared, not even by uninit, so isInstalled reports the result of
     * the last successful lookup.
     */
    boolean aworkInstalled = false;

    /**
     * Set to true by UpdateCancelReceiver; nothing in this class resets it.
     */
    public boolean userCancelledUpdate = false;

    public void init() {
        if (initialized){
            return;
        }
        // Marked before the lookup, so a lookup that finds nothing is not retried by later init
        // calls until uninit runs.
        initialized = true;
        // If both candidates are installed, the one whose activity comes first in the query result
        // wins, not the first argument.
        aworkPackage = findAworkPackage(context, "com.garsadex.vpn.client.awork.std", "com.garsadex.vpn.client.awork");
        Log.info(LOG_TAG, "installed aWork: " + aworkPackage);
        // No receivers are registered when nothing was found; uninit mirrors this by skipping
        // unregistration when the package is empty.
        if (TextUtils.isEmpty(aworkPackage)){
           return;
        }
        else{
            aworkInstalled = true;
        }

        // 注册广播
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garsadex.action.ACTION_AWORK_STARTED");
            filter.addAction("com.garsadex.action.ACTION_WORK_LOGIN_STATE_CHANGED");
            this.context.registerReceiver(aworkStateReceiver, filter);
        }

        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package added/removed broadcasts carry a package: data URI, and a filter without
            // this scheme would not match them.
            filter.addDataScheme("package");
            context.registerReceiver(packageChangeReceiver, filter);
        }

        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garsadex.action.SAPP_UPDATE_CANCEL");
            this.context.registerReceiver(updateCancelReceiver, filter);
        }
    }

    public void uninit() {
        if (!initialized) {
            return;
        }

        // All three unregisters share one try block, so an exception on the first skips the other
        // two.
        if(!TextUtils.isEmpty(aworkPackage)){
            try {
                context.unregisterReceiver(packageChangeReceiver);
                context.unregisterReceiver(aworkStateReceiver);
                context.unregisterReceiver(updateCancelReceiver);
            } catch (Exception e) {
                Log.error(LOG_TAG, "unInit failed", e);
            }
        }

        // aworkPackage and aworkInstalled keep their values after uninit.
        initialized = false;
    }

    /**
     * aWork已经安装了
     */
    public boolean isInstalled() {
        return aworkInstalled;
    }

    /**
     * Scans the resolved activities in order and returns the first candidate name equal to a
     * resolved activity's package. Example: with results [x, candidate2], it returns candidate2.
     * It returns null when nothing matches or nothing resolves.
     */
    private static String findAworkPackage(Context context, String... aworkPackages) {
        Intent intent = new Intent("com.garsadex.action.ACTION_PULL_AWORK");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA);
        for (ResolveInfo ri : resolveInfos) {
            for (String aworkPackage : aworkPackages) {
                if (aworkPackage.equals(ri.activityInfo.packageName)) {
                    return aworkPackage;
                }
            }
        }
        return null;
    }

    /**
     * Runs a fresh query on every call and leaves the singleton's fields untouched.
     */
    public static boolean isAworkInstalled(Context context) {
        String aworkPackage = findAworkPackage(context, "com.garsadex.vpn.client.awork.std", "com.garsadex.vpn.client.awork");
        Log.info(LOG_TAG, "installed aWork: " + aworkPackage);
        return !TextUtils.isEmpty(aworkPackage);
    }

    /**
     * aWork在本地化语言里面的名字
     */
    public String getAworkName() {
        // The localized fallback name is used when no package was found.
        if (TextUtils.isEmpty(aworkPackage)) {
            return LocaleResources.resources.aWorkAppName;
        }
        CharSequence name = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Throws if the package was removed after init; the exception is swallowed and the
            // fallback name is returned.
            name = pm.getApplicationInfo(aworkPackage, 0).loadLabel(pm);
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(name)) {
            return name.toString();
        }
        return LocaleResources.resources.aWorkAppName;
    }

    /**
     * Any non-null result counts as a session, even an empty one.
     */
    public boolean hasLoginSession() {
        return this.sessionSource.queryAllVpnUrl() != null;
    }

    /**
     * Only one listener is held; setListener replaces any previous one, and AworkStateReceiver
     * reads it on every broadcast.
     */
    StateListener listener;

    /**
     * 设置回调接口
     */
    public void setListener(StateListener l) {
        this.listener = l;
    }

    /**
     * Clears only when the caller still owns the slot, so an old owner cannot remove a listener
     * set later.
     */
    public void clearListener(StateListener l) {
        if (this.listener == l) {
            this.listener = null;
        }
    }

    /**
     * 记下启动aWork的时间
     */
    long lastStartTime = -1;

    /**
     * 距上次启动超过一定间隔时启动aWork
     */
    public void startAworkIfNeeded() {
        // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or extend the
        // interval.
        final long now = SystemClock.elapsedRealtime();
        Log.info(LOG_TAG, "startAWorkIfNeeded, mLastStartAWorkTime=" + lastStartTime + " , now=" + now);
        // A value of -1 means no start is pending. Example: with a start at 10000 ms, a call at
        // 13000 gives 3000 < 5000 and returns; a call at 15000 gives 5000, which is not below
        // 5000, so it starts again.
        if (lastStartTime >= 0 && (now - lastStartTime) < startIntervalMs) { // don't start multi times
            return;
        }

        // Recorded before launching; the catch resets it to -1 so a failed attempt can be retried
        // at once. AworkStateReceiver also resets it when the started broadcast arrives.
        lastStartTime = now;
        Intent intent = new Intent("com.garsadex.action.ACTION_PULL_AWORK");
        intent.setPackage(aworkPackage);
        try {
            // When the manufacturer string contains one specific vendor name, the action is sent
            // as a service start. Otherwise it starts an activity, and NEW_TASK is required
            // because the context is the application context rather than an Activity.
            if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("xiaomi")) {
                context.startService(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            lastStartTime = -1;
            Log.error(LOG_TAG, "startAWorkIfNeeded failed", ex);
        }
    }

    public void startAworkToWorkArea(Activity activity)
    {
        Log.info(LOG_TAG, "startAWorkToWorkArea");

        Intent intent = new Intent("com.garsadex.vpn.ACTION_LOGIN_AWORK");
        intent.setPackage(aworkPackage);

        // Nothing in the target package handles the login action, so the method returns before
        // building extras or touching the watcher.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Log.warn(LOG_TAG, "cannot startAWorkToWorkArea");
            return;
        }

        // May be null; the extra below is then put as null.
        final Intent bi = getBaseIntent(activity);
        if(bi != null)
        {
            int flags = bi.getFlags();
            // Removes the flag that lets a relaunch of this intent open an additional task, so
            // returning through it reuses the existing task.
            flags = flags & (~Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            bi.setFlags(flags);
        }

        // Config values are read at call time, so the other app receives the current address, user
        // and pack type.
        final SafeConfig sc = SafeConfigManager.getInstance().getConfig();
        intent.putExtra("com.garsadex.easyapp.extra_awork_go_back_package", activity.getPackageName());
        intent.putExtra("com.garsadex.easyapp.extra_awork_go_back_task_id", activity.getTaskId());
        intent.putExtra("com.garsadex.easyapp.extra_awork_go_back_base_intent", bi);
        intent.putExtra("com.garsadex.easyapp.extra_caller_vpn_address", sc.vpnAddress);
        intent.putExtra("com.garsadex.easyapp.extra_sso_id", sc.ssoId);
        intent.putExtra("com.garsadex.easyapp.extra_caller_vpn_user", sc.userName);
        intent.putExtra("com.garsadex.easyapp.extra_pack_type", sc.packType);

        notifier.suppressSilentLogin();

        activity.startActivity(intent);

        // Slides the new screen in from the left; 0 means no exit animation for the current one.
        activity.overridePendingTransition(android.R.anim.slide_in_left, 0);
    }

    /**
     * 启动办公模式的锁屏界面
     */
    public void launchAuth(Activity activity) {
        Intent intent = new Intent(activity, LockActivityForWork.class);
        intent.putExtra("EasyApp.Lock.AuthType", 0);
        activity.startActivity(intent);
    }

    /**
     * Sends the same extras as startAworkToWorkArea, but passes the base intent without clearing
     * FLAG_ACTIVITY_MULTIPLE_TASK.
     */
    public void startSappUpdate(Activity activity) {
        Log.info(LOG_TAG, "startAWorkToWorkArea");

        Intent intent = new Intent("com.garsadex.action.SAPP_UPDATE");
        intent.setPackage(aworkPackage);

        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Log.warn(LOG_TAG, "cannot startAWorkToWorkArea");
            return;
        }

        final SafeConfig sc = SafeConfigManager.getInstance().getConfig();
        intent.putExtra("com.garsadex.easyapp.extra_awork_go_back_package", activity.getPackageName());
        intent.putExtra("com.garsadex.easyapp.extra_awork_go_back_task_id", activity.getTaskId());
        intent.putExtra("com.garsadex.easyapp.extra_awork_go_back_base_intent", getBaseIntent(activity));
        intent.putExtra("com.garsadex.easyapp.extra_caller_vpn_address", sc.vpnAddress);
        intent.putExtra("com.garsadex.easyapp.extra_sso_id", sc.ssoId);
        intent.putExtra("com.garsadex.easyapp.extra_caller_vpn_user", sc.userName);
        intent.putExtra("com.garsadex.easyapp.extra_pack_type", sc.packType);

        notifier.suppressSilentLogin();

        activity.startActivity(intent);

        activity.overridePendingTransition(android.R.anim.slide_in_left, 0);
    }

    /**
     * Finds the intent that started the activity's task. On Lollipop and later it first matches
     * the task id among getAppTasks; when that fails, or on older versions, it falls back to
     * scanning getRecentTasks. It returns null for a negative id or when neither list has a match.
     */
    private static Intent getBaseIntent(Activity activity) {

        int taskId = activity.getTaskId();
        if (taskId < 0){
            Log.error(LOG_TAG, "taskId invalid: " + taskId);
            return null;
        }

        Intent baseIntent = null;

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.info(LOG_TAG, "trying getAppTasks...");
            List<ActivityManager.AppTask> appTasks = am.getAppTasks();
            if (appTasks != null) {
                for (ActivityManager.AppTask t : appTasks) {
                    ActivityManager.RecentTaskInfo ti = t.getTaskInfo();
                    // getTaskInfo can return null, so such an entry is skipped rather than
                    // dereferenced.
                    if (null == ti) {
                        continue;
                    }

                    if (ti.id == taskId) {
                        baseIntent = ti.baseIntent;
                        break;
                    }
                }
            } else {
                Log.warn(LOG_TAG, "getAppTasks return null");
            }
        }

        //fallback
        if (null == baseIntent) {
            Log.info(LOG_TAG, "trying getRecentTasks...");
            // Looks at no more than the 100 most recent tasks, including ones excluded from the
            // recents list.
            List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(100, ActivityManager.RECENT_WITH_EXCLUDED);
            if (recentTasks != null) {
                for (ActivityManager.RecentTaskInfo recent : recentTasks) {
                    if (recent.id == taskId) {
                        baseIntent = recent.baseIntent;
                        break;
                    }
                }
            } else {
                Log.warn(LOG_TAG, "getRecentTasks return null");
            }
        }

        if(null == baseIntent)
        {
            Log.error(LOG_TAG, "getBaseIntent failed, activity=" + activity);
        }

        return baseIntent;
    }

    /**
     * The caller's extras are added before the reason, so a same-named key in extras is
     * overwritten by reason. NEW_TASK is needed because the launch uses the application context.
     */
    public void startAwork(int reason, Bundle extras) {
        Intent intent = new Intent("com.garsadex.action.START_AWORK");
        intent.setPackage(aworkPackage);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Log.warn(LOG_TAG, "cannot startAWork");
            return;
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("com.garsadex.easyapp.extra_start_awork_reason", reason);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The same receiver instances are used to register and to unregister, which unregisterReceiver
     * needs in order to match them.
     */
    private final BroadcastReceiver aworkStateReceiver = new AworkStateReceiver(this);

    private final BroadcastReceiver packageChangeReceiver = new PackageChangeReceiver(this);

    private final BroadcastReceiver updateCancelReceiver = new UpdateCancelReceiver(this);

    /**
     * Passes the currently found package, which is null if init has not found one.
     */
    public void notifyLoginState() {
        notifier.start(aworkPackage);
    }

    public void releaseNotifier() {
        notifier.requestCheck();
    }

}
