package com.garsadex.awork;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.activitylock.model.LockConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.sec.watermark.WatermarkConfig;
import com.garsadex.ssl.vpn.common.CharsetConstants;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.TimeoutConstants;
import com.garsadex.ssl.vpn.common.VersionUtils;
import com.garsadex.sso.AuthInfo;
import com.garsadex.sso2.OAuth2Info;
import com.garsadex.sso2.PublishState;
import com.garsadex.vpn.client.SafeAppInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Covers the raw HashMap cast and the raw Map array used by getSsoInfo.
 */
@SuppressWarnings("unchecked")
public class WorkConfig implements CharsetConstants {

    /**
     * Bundle keys shared with the provider. callProvider writes KEY_VPN_URL, KEY_USERNAME,
     * KEY_APP_ID and KEY_PLATFORM into every request, and KEY_VPN_URL and KEY_USERNAME are also
     * read back from replies, so each key must match what the provider expects.
     */
    private static final String KEY_ERROR_CODE = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_VPN_URL = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_VPN_ADDRESS = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_USERNAME = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_TWFID = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_PASSWORD = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_ACCOUNT_ID = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_PATTERN = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_MAX_ATTEMPTS = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_LOCK_STATE = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_EMM_ALLOWED = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_IS_LOGGED_IN = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_RESERVED = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_LAST_HIDDEN_TIME = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_AUTHOR_INFO = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_API_VERSION = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_CALLER_TYPE = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_USE_SECURE_NETWORK = com.garsadex.codec.StringCodec
            .decode(true, new byte[]{});

    private static final String KEY_APP_ID = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_SSO_MAP = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_PLATFORM = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_PACKAGE_NAME = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    private static final String KEY_H5_APP_STATE = com.garsadex.codec.StringCodec.decode(true,
            new byte[]{});

    /**
     * Static so that WorkConfig and callProvider can see it. If it is still null, the constructor
     * throws and callProvider returns null.
     */
    private static Context appContext = null;

    /**
     * Stays null until initWork runs; after that it is either WorkStatus.NONE or a status built
     * from the login-info reply.
     */
    private WorkStatus workStatus;

    private WorkVersionInfo workVersion;

    private boolean initialized = false;

    /**
     * Set by initWork: 1 when the loaded status has aWork, otherwise 0.
     */
    private int loginType = 0;

    public static void setApplicationContext(Context context) {
        appContext = context;
    }

    /**
     * Only WorkConfigHolder creates this object, during its static initialization. If the context
     * is not set yet, the exception surfaces from getInstance as ExceptionInInitializerError, and
     * later calls fail with NoClassDefFoundError.
     */
    WorkConfig() {
        if (appContext == null) {
            throw new IllegalStateException("MUST call setApplicationContext() first");
        }
    }

    /**
     * The JVM initializes WorkConfigHolder once, on the first call, so every caller gets the same
     * instance without locking.
     */
    public static WorkConfig getInstance() {
        return WorkConfigHolder.instance;
    }

    /**
     * p forces a reload. For example, with initialized true and p false, nothing is queried; with
     * p true, status, login type and version are all fetched again from the provider.
     */
    public void initWork(boolean p) {
        if (this.initialized == true && p == false) {
            return;
        }

        this.initialized = true;

        // Costs two provider calls. A URL mismatch or an unreachable provider gives
        // WorkStatus.NONE, and then loginType becomes 0.
        workStatus = loadWorkStatus();
        if (workStatus.hasAwork) {
            loginType = 1;
        } else {
            loginType = 0;
        }

        // Never null after this line, because loadWorkVersion always builds an object.
        workVersion = loadWorkVersion();

        Log.info("WorkConfig", "initLoginTypeInWork: \n\taWorkStatus=" + workStatus
                + "\n\taWorkVersion=" + workVersion + "\n\tloginType=" + loginType);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getLoginType() {
        return loginType;
    }

    public WorkVersionInfo getWorkVersion() {
        return workVersion;
    }

    /**
     * Queries the provider again instead of using the cached workStatus, so the result reflects
     * aWork's current URL.
     */
    public boolean isCurrentVpnMatched() {
        Bundle bundleReturned = queryAllVpnUrl();
        return isVpnUrlMatched(bundleReturned);
    }

    public boolean isWorkMode() {
        return SafeConfigManager.getInstance().getConfig().platform == 1;
    }

    /**
     * 办公模式下需要aWork，但未安装
     */
    public boolean needAworkInstall() {
        return isWorkMode() && !AworkManager.isAworkInstalled(appContext);
    }

    /**
     * 是否在aWork的办公区
     */
    public boolean isInWorkArea() {
        // Returns false when the provider is unreachable, as long as LockConfig.DEFAULT has
        // forceLock false.
        return getActivityLockInfo().forceLock;
    }

    /**
     * An unreachable provider counts as logged out, and a missing key also reads as false.
     */
    public boolean isLoggedIn() {
        Bundle bundleReturned = queryAwork("get_login_info");
        if (bundleReturned == null) {
            return false;
        }

        return bundleReturned.getBoolean(KEY_IS_LOGGED_IN);
    }

    /**
     * Makes up to four provider calls. An empty twfid or a failed account query gives null. A
     * failed author-info call leaves jsonAuthorInfo null, while a missing key gives an empty
     * string. The password is decoded before it is stored in the session.
     */
    public VpnSession getVpnSession() {
        String twfid = getTwfid();
        if (twfid == null || TextUtils.equals(twfid, "")) {
            return null;
        }

        Bundle bundleReturned = queryAwork("get_vpn_account");
        if (bundleReturned == null) {
            return null;
        }

        String username = bundleReturned.getString(KEY_USERNAME, "");
        String password = bundleReturned.getString(KEY_PASSWORD, "");
        password = VersionUtils.decodeValue(password);

        String jsonAuthorInfo = null;

        bundleReturned = queryAwork("get_author_info");
        if (bundleReturned != null) {
            jsonAuthorInfo = bundleReturned.getString(KEY_AUTHOR_INFO, "");
        }

        return new VpnSession(twfid, 1, username, password, jsonAuthorInfo);
    }

    public static void startAworkLoginActivity(Context context) {
        Intent intent = new Intent("com.garsadex.vpn.ACTION_LOGIN_AWORK");
        try {
            // A context that is not an Activity can only start an activity with
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, LocaleResources.Strings.execute_open_vpn_app_setting_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private WorkStatus loadWorkStatus() {

        Bundle bundleReturned = queryAllVpnUrl();

        Log.info(
                "WorkConfig",
                "my address: " + SafeConfigManager.getInstance().getConfig().vpnAddress
                        + "\nawork address: " + VersionUtils.describeBundle(bundleReturned));

        // Checked before the login query, so a mismatched aWork is never asked for login state.
        boolean vpnUrlMatched = isVpnUrlMatched(bundleReturned);
        if (!vpnUrlMatched) {
            Log.info("WorkConfig", "vpn url not same as aWork's VPN url");
            return WorkStatus.NONE;
        }

        bundleReturned = queryAwork("get_login_info");
        if (bundleReturned == null) {
            Log.error("WorkConfig", "aWork return null result");
            return WorkStatus.NONE;
        }
        WorkStatus status = new WorkStatus(bundleReturned);

        return status;
    }

    private WorkVersionInfo loadWorkVersion() {

        Bundle bundleReturned = queryAwork("get_awork_version_info");
        if (bundleReturned == null) {
            // Substitutes an empty bundle so that WorkVersionInfo always gets a non-null input.
            bundleReturned = Bundle.EMPTY;
        }
        WorkVersionInfo versionInfo = new WorkVersionInfo(bundleReturned);

        return versionInfo;
    }

    /**
     * Needs a non-null bundle that contains KEY_VPN_URL. With platform 1, any such bundle matches.
     * Otherwise both URLs are normalized and compared. A null normalized local URL never matches,
     * even if aWork's is also null.
     */
    public boolean isVpnUrlMatched(Bundle bundle) {
        if (bundle != null && bundle.containsKey(KEY_VPN_URL)) {
            if (isWorkMode()) {
                return true;
            }
            String aworkVpnUrl = VersionUtils.normalizeUrl(bundle.getString(KEY_VPN_URL));
            String myVpnUrl = VersionUtils.normalizeUrl(SafeConfigManager.getInstance()
                    .getConfig().vpnAddress);
            if (myVpnUrl != null && myVpnUrl.equals(aworkVpnUrl)) {
                return true;
            }
        }

        return false;
    }

    public Bundle queryAllVpnUrl() {
        return queryAwork("get_all_vpn_url");
    }

    public String getVpnUrl() {
        Bundle bundle = queryAllVpnUrl();
        if (!isVpnUrlMatched(bundle)) {
            return null;
        }

        // A true match guarantees the bundle is non-null. The address key is returned, not the URL
        // key used for matching.
        return bundle.getString(KEY_VPN_ADDRESS);
    }

    /**
     * Unlike getLockInfo, this does not check the VPN URL first. Missing keys become empty
     * strings, and the password is decoded before AuthInfo is built.
     */
    public AuthInfo getAuthInfo() {
        String username;
        String password;
        String accountId;
        Bundle bundleReturned = queryAwork("get_vpn_account");
        if (bundleReturned == null) {
            return null;
        }

        username = bundleReturned.getString(KEY_USERNAME, "");
        password = bundleReturned.getString(KEY_PASSWORD, "");
        accountId = bundleReturned.getString(KEY_ACCOUNT_ID, "");
        password = VersionUtils.decodeValue(password);
        return AuthInfo.create(username, password, accountId);
    }

    public LockSettings getLockInfo() {
        if (!isVpnUrlMatched(queryAllVpnUrl())) {
            return null;
        }

        String pattern;
        int maxAttempts;
        int lockState;

        Bundle bundleReturned = queryAwork("get_lock_info");
        if (bundleReturned == null) {
            Log.error("WorkConfig", "get lock pd fail");
            return null;
        }

        // getBoolean defaults to false, so a reply without this key is also rejected.
        if (!bundleReturned.getBoolean(KEY_EMM_ALLOWED)) {
            Log.warn("WorkConfig", "EMM APP not allowed in personal area");
            return null;
        }

        pattern = bundleReturned.getString(KEY_PATTERN, "");
        // A missing max-attempts key gives 5, and a missing lock-state key gives 0.
        maxAttempts = bundleReturned.getInt(KEY_MAX_ATTEMPTS, 5);
        lockState = bundleReturned.getInt(KEY_LOCK_STATE, 0);

        return new LockSettings(pattern, maxAttempts, lockState);
    }

    public SafeAppInfo getSafeAppInfo() {
        // The bundle may be null, and SafeAppInfo.fromBundle receives it unchanged.
        Bundle bundle = queryAwork("get_safe_app_info");
        return SafeAppInfo.fromBundle(bundle);
    }

    public LockConfig getActivityLockInfo() {
        Bundle bundleReturned = queryAwork("get_lock_info");
        if (bundleReturned == null) {
            return LockConfig.DEFAULT;
        }
        return new LockConfig(bundleReturned);
    }

    /**
     * Returns an empty string rather than null on failure, so callers such as getVpnSession must
     * check for both.
     */
    public String getTwfid() {
        Bundle bundleReturned = queryAwork("");
        if (bundleReturned == null) {
            Log.error("WorkConfig", "get twfid fail");
            return "";
        }
        return bundleReturned.getString(KEY_TWFID, "");
    }

    public WatermarkConfig getWatermarkConfig() {
        Bundle aworkBundle = queryAwork("get_watermark_config");
        return WatermarkConfig.fromBundle(aworkBundle);
    }

    public void incUnlockWrongTimes() {
        if (!isVpnUrlMatched(queryAllVpnUrl())) {
            return;
        }

        int errCode;

        Bundle bundleReturned = queryAwork("inc_unlock_wrong_times");
        if (bundleReturned == null) {
            Log.error("WorkConfig", "unknown error");
            return;
        }

        // getInt defaults to 0 here, so a reply without an error code counts as success.
        errCode = bundleReturned.getInt(KEY_ERROR_CODE);
        if (errCode != 0) {
            Log.error("WorkConfig", "error code:%d", errCode);
        }
    }

    public void resetUnlockWrongTimes() {
        if (!isVpnUrlMatched(queryAllVpnUrl())) {
            return;
        }

        int errCode;

        Bundle bundleReturned = queryAwork("reset_unlock_wrong_times");
        if (bundleReturned == null) {
            Log.error("WorkConfig", "unknown error");
            return;
        }

        errCode = bundleReturned.getInt(KEY_ERROR_CODE);
        if (errCode != 0) {
            Log.error("WorkConfig", "error code:%d", errCode);
        }
    }

    /**
     * A local copy of the last-hidden timestamp. It lets isHiddenTimeout skip provider calls while
     * the value is still fresh.
     */
    private long lastHiddenTime = 0;

    /**
     * Only calls the provider when the local value already looks expired. For example, with a
     * timeout T and a local update 1 second ago where 1 second is less than T, it returns false
     * without any provider call. When the local value is older than T, aWork's stored time, which
     * may be newer, replaces it before the second comparison. A failed fetch yields 0, so the
     * result is true.
     */
    public boolean isHiddenTimeout() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastHiddenTime > TimeoutConstants.HIDDEN_TIMEOUT_MILLIS) {
            lastHiddenTime = getLastHiddenTime();
        }

        return (currentTime - lastHiddenTime > TimeoutConstants.HIDDEN_TIMEOUT_MILLIS);
    }

    private long getLastHiddenTime() {
        Bundle bundleReturned = queryAwork("get_last_hidden_time");
        if (bundleReturned == null) {
            Log.error("WorkConfig", "unknown error");
            return 0;
        }

        return bundleReturned.getLong(KEY_LAST_HIDDEN_TIME, 0);
    }

    public void updateLastHiddenTime() {
        int errcode;

        // Set before the provider call, so a failed call still keeps isHiddenTimeout false locally
        // for the next timeout period.
        lastHiddenTime = System.currentTimeMillis();

        Bundle bundleReturned = queryAwork("update_last_hidden_time");
        if (bundleReturned == null) {
            return;
        }

        errcode = bundleReturned.getInt(KEY_ERROR_CODE);
        if (errcode != 0) {
            Log.error("WorkConfig", "error code: " + errcode);
        }
    }

    public void clearLockPassword() {
        queryAwork("clear_lock_password");
    }

    public void requestPatternLock() {
        queryAwork("request_pattern_lock");
    }

    /**
     * Unlike incUnlockWrongTimes, a missing error code defaults to -1 here and counts as failure.
     * Only an explicit 0 unlocks.
     */
    public boolean tryUnlockPattern(String pattern) {
        Bundle args = new Bundle();
        args.putString(KEY_PATTERN, pattern);

        Bundle bundleReturned = callProvider("try_unlock_pattern", null, args);
        if (bundleReturned == null) {
            return false;
        }

        int errCode = bundleReturned.getInt(KEY_ERROR_CODE, -1);
        return errCode == 0;
    }

    public boolean shouldUseSecureNetwork() {
        Bundle bundleReturned = queryAwork("should_use_secure_network");
        if (bundleReturned == null) {
            return false;
        }
        return bundleReturned.getBoolean(KEY_USE_SECURE_NETWORK);
    }

    /**
     * The result is passed back through map_buff[0], so the array needs at least one slot. A null
     * value passes the type check, so null is stored and true is returned. A value that is not a
     * HashMap returns false and leaves the array untouched.
     */
    public boolean getSsoInfo(Map[] map_buff) {
        Bundle bundleReturned = queryAwork("get_sso_info");
        if (bundleReturned == null) {
            return false;
        }
        Serializable serializable = bundleReturned.getSerializable(KEY_SSO_MAP);
        if (serializable != null && !(serializable instanceof HashMap)) {
            return false;
        }
        map_buff[0] = (HashMap) serializable;
        return true;
    }

    // 仅查询awork信息，不传参数
    private Bundle queryAwork(String method) {
        return callProvider(method, null, null);
    }

    /**
     * Returns null when the context is unset, when resolve or call throws, or when the provider
     * returns nothing. Callers treat all three the same way.
     */
    private Bundle callProvider(String method, String arg, Bundle extra) {

        if (appContext == null) {
            Log.error("WorkConfig", "try get config before init config");
            return null;
        }

        Bundle bundleReturned = null;

        try {
            Uri uri = Uri.parse("content://com.garsadex.vpn.client.authinfo");
            ContentResolver resolver = appContext.getContentResolver();
            // A caller-supplied extra is modified in place, and identity keys with the same names
            // overwrite the caller's values.
            if (extra == null) {
                extra = new Bundle();
            }
            SafeConfig config = SafeConfigManager.getInstance().getConfig();
            // The API version is sent as the string "2", while platform and caller type are sent
            // as ints.
            extra.putString(KEY_API_VERSION, String.valueOf(2));
            extra.putString(KEY_VPN_URL, config.vpnAddress);
            extra.putString(KEY_USERNAME, config.userName);
            extra.putString(KEY_APP_ID, config.appId);
            extra.putInt(KEY_PLATFORM, config.platform);
            extra.putInt(KEY_CALLER_TYPE, 2);
            bundleReturned = resolver.call(uri, method, arg, extra);
        } catch (Exception e) {
            Log.error("WorkConfig", "get config fail");
        }

        return bundleReturned;
    }

    /**
     * 通知aWork更新悬浮窗状态
     */
    public Bundle updateFloatViews(String args, String packageName) {
        Log.info("WorkConfig", "changeFloatViewsStatus args: %s , packageName: %s", args,
                packageName);

        Bundle result = null;
        Bundle extras = new Bundle();

        extras.putString(KEY_PACKAGE_NAME, packageName);
        result = callProvider("update_awork_float_view", args, extras);
        return result;
    }

    /**
     * 查询应用在aw中的状态
     */
    public PublishState getH5AppState(String clientId) {
        int code;
        Bundle bundle = callProvider("get_h5_app_state", clientId, null);
        if (bundle != null) {
            // A missing key and an unreachable provider both give PublishState.UNKONWN.
            code = bundle.getInt(KEY_H5_APP_STATE, PublishState.UNKONWN.getValue());
            return PublishState.fromValue(code);
        }
        return PublishState.UNKONWN;
    }

    /**
     * 获取认证信息
     */
    public OAuth2Info getOauth2Info(String clientId) {
        // The bundle may be null and is passed unchanged to OAuth2Info.fromBundle.
        Bundle bundle = callProvider("get_oauth2_info", clientId, null);
        return OAuth2Info.fromBundle(bundle);
    }

    /**
     * Returns null when the provider is unreachable, and an empty string when the reply lacks an
     * app id.
     */
    public String getAppIdByPackageName(String packageName) {
        Bundle args = callProvider("get_appid_by_package_name", packageName, null);
        if (args == null) {
            Log.warn("WorkConfig", "getAppIdByPackageName from awork failed");
            return null;
        }

        return args.getString(KEY_APP_ID, "");
    }
}
