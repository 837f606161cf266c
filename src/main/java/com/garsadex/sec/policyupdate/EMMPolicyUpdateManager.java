/*
 * Loads the current app policy at startup and keeps it current as new policy strings arrive, then
 * tells registered listeners. init uses the work mode and the VPN version in the manifest
 * meta-data to choose between the stored EMM configuration and the config bundled with the hooked
 * application. If the stored read fails, it falls back to the bundled config. Native methods start
 * the policy channel and observation. dispatchPolicyUpdateEvent parses each incoming string, skips
 * unchanged headers, stores the header and app policy under the instance lock, and calls the
 * weakly held listeners. init must run first, since the version check reads mContext.
 */
package com.garsadex.sec.policyupdate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garsadex.activitylock.ForegroundTracker;
import com.garsadex.activitylock.ForegroundListener;
import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.config.SafeConfig;
import com.garsadex.sec.emmconf.AppPolicyInfo;
import com.garsadex.sec.emmconf.EmmConfInfo;
import com.garsadex.sec.emmconf.EmmHdrInfo;
import com.garsadex.sec.emmconf.EmmPolicyInfo;
import com.garsadex.sec.emmconf.LocalCommunicationInfo;
import com.garsadex.sec.emmconf.SafeConfigManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class EMMPolicyUpdateManager {
    private static final String TAG = "EMMPolicyUpdateManager";
    /**
     * Compared against the parsed meta-data value; a missing key falls back to
     * DEFAULT_VPN_VERSION, which parses to this same float, so an absent key counts as supporting
     * dynamic policy.
     */
    private static final float MIN_DYNAMIC_POLICY_VERSION = 7.672f;
    private static final String DEFAULT_VPN_VERSION = "7.672";
    private static final String VPN_VERSION_KEY = "com.garsadex.inject.vpn_version";
    private Context mContext;

    /**
     * Handle returned by nativeStartPolicyUpdateListen when the first listener registers, and
     * passed back to nativeStopPolicyUpdateListen once the list empties.
     */
    private long mDynamicPolicyPtr;
    /**
     * Holds WeakReference wrappers of PolicyUpdateListener; guarded by its own monitor, separate
     * from the instance lock that guards the policy fields.
     */
    private ArrayList mCallbacks = new ArrayList();

    /**
     * Header of the last accepted policy; dispatchPolicyUpdateEvent compares new headers to it to
     * drop repeats.
     */
    private EmmHdrInfo mLastHdrInfo;
    private AppPolicyInfo mLastAppPolicyInfo;

    /**
     * Both flags are set once in init and read by the getters and the foreground listener.
     */
    boolean mNeedUseDynamicPolicy = false;
    boolean mIsVpnSupportDynamicPolicy = false;


    private native int nativeStart();

    private native void nativeStop();

    private native long nativeStartPolicyUpdateListen();

    private native void nativeStopPolicyUpdateListen(long ptr);

    private native boolean nativeObserver();

    private native boolean nativeUnobserver();


    private final ForegroundListener FOREGROUND_LISTENER = new ForegroundPolicyListener(this);

    /**
     * Package-private, so callers obtain the shared instance through getInstance.
     */
    EMMPolicyUpdateManager() {

    }

    public static final EMMPolicyUpdateManager getInstance() {
        return InstanceHolder.instance;
    }

    public void init(Context context) {
        mContext = context;
        mIsVpnSupportDynamicPolicy = isVpnSupportDynamicPolicyInternal();
        mNeedUseDynamicPolicy = needUseDynamicPolicyInternal();
        // In dynamic mode a failed stored load, such as a missing header or app policy, falls back
        // to the bundled config.
        if (mNeedUseDynamicPolicy) {
            if (!loadDynamicConfig())
                loadInjectConfig();
        } else {
            loadInjectConfig();
        }
    }

    public int start() {
        return nativeStart();
    }

    public void stop() {
        nativeStop();
    }

    public void registerForeground() {
        ForegroundTracker.get().addListener(FOREGROUND_LISTENER);
    }

    public void register(PolicyUpdateListener callback) {
        if (callback == null) {
            Log.warn(TAG, "register fail,reason: callback is null");
            return;
        }
        synchronized (mCallbacks) {
            // Native listening starts only on the change from zero to one entry, so later
            // registrations share the same handle.
            if (mCallbacks.isEmpty()) {
                mDynamicPolicyPtr = nativeStartPolicyUpdateListen();
            }
            // Held weakly, so a listener with no other strong reference can be collected and then
            // stops being notified. Registering the same listener twice adds two entries, and it
            // is called twice per update.
            WeakReference weak = new WeakReference(callback);
            mCallbacks.add(weak);
        }
    }

    public void unRegister(PolicyUpdateListener callback) {
        if (callback == null) {
            Log.warn(TAG, "unregister fail,reason: callback is null");
            return;
        }
        synchronized (mCallbacks) {
            Iterator it = mCallbacks.iterator();
            while (it.hasNext()) {
                WeakReference reference = (WeakReference) it.next();
                // Compared by identity. Every entry for this listener is removed, while entries
                // whose referent was collected stay in the list.
                if (reference.get() == callback) {
                    it.remove();
                }
            }
            // Once no entries remain, native listening is stopped with the stored handle.
            if (mCallbacks.isEmpty()) {
                nativeStopPolicyUpdateListen(mDynamicPolicyPtr);
            }
        }
    }

    public boolean observer() {
        return nativeObserver();
    }

    /**
     * Starts observation now, then adds the foreground listener so observation is requested again
     * each time the app returns to the foreground in dynamic mode.
     */
    public void handleObserver(Context context) {
        observer();
        registerForeground();
    }

    public boolean unObserver() {
        return nativeUnobserver();
    }

    public void dispatchPolicyUpdateEvent(String info) {
        if (TextUtils.isEmpty(info)) {
            Log.warn(TAG, "policy is null or empty");
            return;
        }
        EmmConfInfo emmConfInfo = EmmConfInfo.parse(info);
        if (emmConfInfo == null) {
            Log.warn(TAG, "dispatchPolicyUpdateEvent failed, reason: emmConfInfo is null");
            return;
        }

        EmmHdrInfo hdrInfo = emmConfInfo.getHdr();
        if (hdrInfo == null) {
            Log.warn(TAG, "dispatchPolicyUpdateEvent failed, reason: hdrInfo is null");
            return;
        }
        // The header is checked before the body is validated, so a policy whose header isSameAs
        // the stored one is dropped without reading its body.
        if (hdrInfo.isSameAs(mLastHdrInfo)) {
            Log.info(TAG, "no need dispatchPolicyUpdateEvent, policy not changed");
            return;
        }

        Log.info(TAG, "dispatchPolicyUpdateEvent: " + info);

        EmmPolicyInfo emmPolicyInfo = emmConfInfo.getEmmPolicy();
        if (emmPolicyInfo == null) {
            Log.warn(TAG, "dispatchPolicyUpdateEvent failed, reason: emmPolicyInfo is null");
            return;
        }
        AppPolicyInfo appPolicyInfo = emmPolicyInfo.getCurrentAppPolicy();
        if (appPolicyInfo == null) {
            Log.warn(TAG, "dispatchPolicyUpdateEvent failed, reason: appPolicyInfo is null");
            return;
        }
        Log.info(TAG, "currentAppPolicy: " + appPolicyInfo.rawJson);

        //锁定否则其他线程获取数据会有并法问题
        synchronized (this) {
            mLastHdrInfo = hdrInfo;
            mLastAppPolicyInfo = appPolicyInfo;
        }
        // Listeners are notified only after parseEmmConf has returned.
        SafeConfigManager.getInstance().parseEmmConf(info);
        notifyPolicyUpdated();
    }

    public AppPolicyInfo getAppPolicyInfo() {
        synchronized (this) {
            return mLastAppPolicyInfo;
        }
    }

    /**
     * Re-notifies listeners with the stored policy, without new input; does nothing when no policy
     * has been loaded.
     */
    public void execLocalPolicy() {
        if (mLastAppPolicyInfo == null) {
            Log.warn(TAG, "execLocalPolicy failed, reason: mLastAppPolciyInfo is null");
            return;
        }
        Log.info(TAG, "execLocalPolicy:" + mLastAppPolicyInfo.rawJson);
        notifyPolicyUpdated();
    }

    /**
     * On a null app config, mLastAppPolicyInfo keeps its value, while a failed parse sets it to
     * null.
     */
    private void loadInjectConfig() {
        SafeConfig ic = HookedApplication.getInstance().getAppConfig();
        if (ic == null) {
            Log.warn(TAG, "lic failed, reason: ic is null");
            return;
        }
        mLastAppPolicyInfo = AppPolicyInfo.parse(ic.appPolicyConfig);
        if (mLastAppPolicyInfo == null)
            Log.warn(TAG, "lc failed, reason: parse ic failed");
    }

    /**
     * Same parsing chain as dispatchPolicyUpdateEvent, but from the stored EMM config, with no
     * header comparison and no notification; returns false at the first missing part.
     */
    private boolean loadDynamicConfig() {
        EmmConfInfo emmConfInfo = SafeConfigManager.getInstance().getEmmConf();
        if (emmConfInfo == null) {
            Log.warn(TAG, "loadDynamicConfig failed, reason: emmConfInfo is null");
            return false;
        }
        EmmHdrInfo hdrInfo = emmConfInfo.getHdr();
        if (hdrInfo == null) {
            Log.warn(TAG, "loadDynamicConfig failed, reason: hdrInfo is null");
            return false;
        }

        EmmPolicyInfo emmPolicyInfo = emmConfInfo.getEmmPolicy();
        if (emmPolicyInfo == null) {
            Log.warn(TAG, "loadDynamicConfig failed, reason: emmPolicyInfo is null");
            return false;
        }
        AppPolicyInfo appPolicyInfo = emmPolicyInfo.getCurrentAppPolicy();
        if (appPolicyInfo == null) {
            Log.warn(TAG, "loadDynamicConfig failed, reason: appPolicyInfo is null");
            return false;
        }

        synchronized (this) {
            mLastHdrInfo = hdrInfo;
            mLastAppPolicyInfo = appPolicyInfo;
        }
        return true;
    }

    /**
     * Listeners run from a snapshot outside the lock, so one can register or unregister during its
     * callback without a ConcurrentModificationException. Collected references are skipped.
     */
    private void notifyPolicyUpdated() {
        ArrayList tmp;
        synchronized (mCallbacks) {
            tmp = new ArrayList(mCallbacks);
        }

        for (Object reference : tmp) {
            WeakReference weak = (WeakReference) reference;
            PolicyUpdateListener listener = (PolicyUpdateListener) weak.get();
            if (listener != null) {
                listener.onPolicyUpdated();
            }
        }
    }

    /**
     * Dynamic policy is used only in work mode and when the VPN version check also passes.
     */
    private boolean needUseDynamicPolicyInternal() {
        if (!WorkConfig.getInstance().isWorkMode())
            return false;

        return isVpnSupportDynamicPolicyInternal();
    }

    /**
     * Reads the version string from this package's meta-data; for example "7.7" gives 7.7 >= 7.672
     * and true, while "7.5" gives false. Missing meta-data, an unparsable value or any other
     * exception all yield true.
     */
    private boolean isVpnSupportDynamicPolicyInternal() {
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                Log.warn(TAG, "needUseDynamicPolicyInternal judge failed, reason: applicationInfo is null");
                return true;
            }
            String version = appInfo.metaData.getString(VPN_VERSION_KEY, DEFAULT_VPN_VERSION);
            float vpnVersion = Float.parseFloat(version);
            return (vpnVersion >= MIN_DYNAMIC_POLICY_VERSION);
        } catch (Exception e) {
            Log.warn(TAG, "needUseDynamicPolicyInternal judge failed, reason: exception happens: ", e);
            return true;
        }
    }

    public boolean isVpnSupportDynamicPolicy() {
        return mIsVpnSupportDynamicPolicy;
    }

    public boolean needUseDynamicPolicy() {
        return mNeedUseDynamicPolicy;
    }

    /**
     * Returns 0 when SafeConfigManager holds no local communication info; getProtocolType below
     * follows the same rule.
     */
    public static int getServerPort() {
        LocalCommunicationInfo localCommunicationInfo = SafeConfigManager.getInstance().getLocalCommunicationInfo();
        if (localCommunicationInfo == null){
            Log.warn(TAG, "getServerPort failed, result is null");
            return 0;
        }
        return localCommunicationInfo.getPort();
    }

    public static int getProtocolType() {
        LocalCommunicationInfo localCommunicationInfo = SafeConfigManager.getInstance().getLocalCommunicationInfo();
        if (localCommunicationInfo == null){
            Log.warn(TAG, "getProtocalType failed, result is null");
            return 0;
        }
        return localCommunicationInfo.getProtocolType();
    }

}
