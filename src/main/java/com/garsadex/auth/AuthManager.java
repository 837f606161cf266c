package com.garsadex.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.safeapp.SafeAppVpnManager;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.VpnAuthenticator;
import com.garsadex.ssl.vpn.common.ValueStore;
import com.garsadex.ssl.vpn.common.VersionUtils;
import com.garsadex.sso.AuthInfo;
import com.garsadex.sso.SsoStateListener;
import com.garsadex.ssl.vpn.common.VpnCommonUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 认证管理：持有VPN认证对象，接收它的回调（{@link AuthKeys}）并通知
 * 注册的{@link AuthListener}，最后注册的先通知，返回true后不再往下通知。
 */
public class AuthManager implements AuthKeys {

    private static final String TAG = "AuthManager";

    // GarsadexAuthForward.vpnCallback 的 result 值
    public static final int RESULT_VPN_INIT_FAIL = 0;
    public static final int RESULT_VPN_INIT_SUCCESS = 1;
    public static final int RESULT_VPN_AUTH_SUCCESS = 2;
    public static final int RESULT_VPN_AUTH_FAIL = 3;
    public static final int RESULT_VPN_AUTH_LOGOUT = 4;
    public static final int RESULT_VPN_SESSION_CLOSED = 5;

    // 认证成功时表示不再需要其他认证的认证类型
    public static final int AUTH_TYPE_FINISHED = 20;

    private static AuthManager instance;

    private final VpnAuthenticator vpnSession;
    private final ArrayList<AuthListener> listeners = new ArrayList<AuthListener>();
    private SsoStateListener ssoListener;
    private Context context;
    private Activity authActivity;
    private String password;
    private String userName;
    private boolean loggedIn = false;

    private AuthManager() {
        vpnSession = SafeAppVpnManager.getInstance();
    }

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    /**
     * 应用启动时调用：让VPN认证对象把回调交给认证管理
     */
    public static void init(Context context) {
        AuthManager manager = getInstance();
        manager.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        manager.vpnSession.init(manager.context, manager);
    }

    public VpnAuthenticator getVpnSession() {
        return vpnSession;
    }

    /**
     * 开始VPN初始化，结果由onInitSuccess/onInitFailed通知
     */
    public boolean startVpnInit(String host, int port) {
        if (TextUtils.isEmpty(host) || port <= 0) {
            Log.error(TAG, "startVpnInit invalid address " + host + ":" + port);
            return false;
        }
        long addr = VpnCommonUtils.ipv4ToLong(host);
        Log.info(TAG, "startVpnInit " + host + ":" + port);
        vpnSession.setFileName(VersionUtils.buildAddress(host, port));
        return vpnSession.vpnInit(addr, port);
    }

    public synchronized void addListener(AuthListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(AuthListener listener) {
        listeners.remove(listener);
    }

    public void setListener(SsoStateListener listener) {
        ssoListener = listener;
    }

    public void attachActivity(Activity activity) {
        authActivity = activity;
    }

    public void detachActivity(Activity activity) {
        if (authActivity == activity) {
            authActivity = null;
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * 登录前复位认证状态
     */
    public void reset() {
        loggedIn = false;
        password = null;
        AuthStatus.getInstance().authFinished = false;
    }

    public void setAuthPending(boolean pending) {
        AuthStatus.getInstance().authPending = pending;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 登录时上报的客户端信息
     */
    public String getClientInfo() {
        String pkg = context != null ? context.getPackageName() : "";
        return "os=android;version=" + Build.VERSION.RELEASE + ";model=" + Build.MODEL + ";app=" + pkg;
    }

    /**
     * 是否有保存的会话文件
     */
    public boolean hasSavedSession() {
        String path = (String) ValueStore.getInstance().getOrDefault("Settings_SessionFile", null);
        return path != null && new File(path).exists();
    }

    /**
     * 清除保存的会话
     */
    public void clear() {
        SessionManager.deleteSessionFile();
        vpnSession.clearAuthInfo();
    }

    /*
     * AuthKeys: VPN认证对象的回调
     */

    @Override
    public void onStatusChanged(int statusCode) {
        Log.info(TAG, "sms reget result: " + statusCode);
        for (AuthListener l : snapshot()) {
            if (l.onSmsStatus(statusCode)) break;
        }
    }

    @Override
    public void onAuthEvent(int eventCode, int arg1, LoginResult info) {
        String message = info != null ? info.message : "";
        Log.info(TAG, "onAuthEvent " + eventCode + ", " + arg1);
        switch (eventCode) {
        case RESULT_VPN_INIT_FAIL:
            for (AuthListener l : snapshot()) {
                if (l.onInitFailed(this)) break;
            }
            break;
        case RESULT_VPN_INIT_SUCCESS:
            for (AuthListener l : snapshot()) {
                if (l.onInitSuccess(this)) break;
            }
            break;
        case RESULT_VPN_AUTH_SUCCESS:
            if (arg1 == AUTH_TYPE_FINISHED) {
                loggedIn = true;
                AuthStatus.getInstance().authFinished = true;
                AuthStatus.getInstance().authRequired = false;
                if (ssoListener != null && info != null && info.ssoInfo != null) {
                    ssoListener.updateSsoInfo(info.ssoInfo);
                }
                AuthorManagerHolder.instance.start(context, AuthInfo.create(userName, password, null), password, null);
            }
            for (AuthListener l : snapshot()) {
                if (l.onAuthSuccess(arg1, message, this)) break;
            }
            break;
        case RESULT_VPN_AUTH_FAIL:
            for (AuthListener l : snapshot()) {
                if (l.onAuthFailed(arg1, message, this)) break;
            }
            break;
        case RESULT_VPN_AUTH_LOGOUT:
            loggedOut();
            if (ssoListener != null) {
                ssoListener.reset();
            }
            for (AuthListener l : snapshot()) {
                if (l.onLogoutFinished(this)) break;
            }
            break;
        case RESULT_VPN_SESSION_CLOSED:
            loggedOut();
            AuthStatus.getInstance().authRequired = true;
            for (AuthListener l : snapshot()) {
                if (l.onSessionClosed(this)) break;
            }
            break;
        default:
            for (AuthListener l : snapshot()) {
                if (l.onError(eventCode)) break;
            }
            break;
        }
    }

    private void loggedOut() {
        loggedIn = false;
        vpnSession.markLoggedOut();
        AuthStatus.getInstance().authFinished = false;
    }

    // 最后注册的在前
    private synchronized ArrayList<AuthListener> snapshot() {
        ArrayList<AuthListener> copy = new ArrayList<AuthListener>(listeners.size());
        for (int i = listeners.size() - 1; i >= 0; i--) {
            copy.add(listeners.get(i));
        }
        return copy;
    }
}
