/*
 * Runs an automatic VPN login tracked by AutoLoginState, with doAutoLogin and prepareSession
 * executed on the main looper. doAutoLogin prepares device ids, SDK language and user type, and
 * the session directory, logs out, resets AuthManager and starts line selection with itself as
 * callback. A successful selection posts prepareSession, which stores the session file path and
 * selected address in ValueStore and, only if that file exists, registers as AuthListener and
 * starts VPN init; onInitSuccess then calls vpnLogin. Failures and terminal callbacks go to
 * finishAutoLogin, which detaches the listener and resets the state unless login succeeded.
 */
package com.garsadex.auth.autologin;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garsadex.auth.AuthListener;
import com.garsadex.auth.AuthManager;
import com.garsadex.auth.SessionManager;
import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.StartupManager;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.safeapp.GarsadexAuthForward;
import com.garsadex.ssl.vpn.VpnAuthenticator;
import com.garsadex.ssl.vpn.common.DeviceIDManger;
import com.garsadex.ssl.vpn.common.DeviceIdStorageManager;
import com.garsadex.ssl.vpn.common.PrivateStorage;
import com.garsadex.ssl.vpn.common.SharedDeviceIdStorage;
import com.garsadex.ssl.vpn.common.SignatureUtils;
import com.garsadex.ssl.vpn.common.ValueStore;
import com.garsadex.ssl.vpn.common.VersionUtils;
import com.garsadex.vpn.client.service.line.LineSelectManager;
import com.garsadex.vpn.client.service.line.LineSelectResult;
import com.garsadex.vpn.client.service.line.SelectLineCallback;
import com.garsadex.vpn.client.service.line.TaskType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * 自动登录管理器。
 * <p>
 * 调用 {@link #autoLogin()} 实现VPN自动登录。
 * <p>
 * <h2>处理流程</h2>
 * <p>
 * 自动登录只在session文件存在时进行，按照如下流程进行自动登录：
 * <ol>
 * <li>判断是否开启VPN</li>
 * <li>初始化设备ID</li>
 * <li>为SDK设置语言和用户类型</li>
 * <li>执行选路</li>
 * <li>准备session文件</li>
 * <li>给 {@link AuthManager} 添加监听器，调用
 * {@link AuthManager#startVpnInit(String, int)} 开始VPN初始化和登录</li>
 * <li>删除监听器</li>
 * </ol>
 * 某个步骤失败，自动登录终止，没有回调。
 * <p>
 * <h2>线程安全</h2>
 * <p>
 * <code>autoLogin</code> 可以从任意线程调用，非主线程调用时转到主线程执行。
 */
public final class AutoLoginManager implements AuthListener, SelectLineCallback {

    /**
     * Captures its collaborators once, so setContext2 must run before the first getInstance;
     * otherwise the holder's initialization throws.
     */
    AutoLoginManager() {
        if (appContext == null) {
            throw new IllegalStateException("MUST call setContext() first");
        }
        config = SafeConfigManager.getInstance().getConfig();
        sessionStore = ValueStore.getInstance();
        authManager = AuthManager.getInstance();
        vpnClient = authManager.getVpnSession();
        activityChecker = StartupManager.getInstance();
        handler = new AutoLoginHandler(this, Looper.getMainLooper());
    }
    
    /**
     * No null check; a null stored before the first getInstance makes the constructor throw.
     */
    public static void setContext2(Context context) {
        appContext = context;
    }

    public static AutoLoginManager getInstance() {
		return AutoLoginManagerHolder.instance;
	}

    /**
     * 自动登录，使用前需要调用
     * {@link #setContext2(Context)}初始化。 <p>
     * 只有开启VPN、packType 不为 1 且未授权时才进行自动登录。
     */
    public synchronized void autoLogin() {
        // Example: vpnEnabled true, packType 2 and WorkConfig not logged in proceeds; packType 1
        // only logs a warning.
        if (config.vpnEnabled && config.packType != 1 && !WorkConfig.getInstance().isLoggedIn()) {
            // From a worker thread the work is queued to the main looper, so this returns before
            // doAutoLogin runs, and its checks happen then.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                doAutoLogin();
            } else {
                handler.sendEmptyMessage(AutoLoginHandler.MSG_AUTO_LOGIN);
            }
        } else {
            Log.warn(TAG, "not do auto login, vpnEnabled=" + config.vpnEnabled + ", packType=" + config.packType);
        }
    }
    
    void doAutoLogin() {
        // finishAutoLogin never resets LOGGED_IN, so after one successful auto login every later
        // call returns here.
        if (state != AutoLoginState.NONE || vpnClient.isLoggedIn() || activityChecker.isAuthTaskAlive(appContext)) {
            Log.warn(TAG, "cannot doAutoLogin state=%s, isVpnLogin=%s, hasAuthActivity=%s",
                    state, vpnClient.isLoggedIn(), activityChecker.isAuthTaskAlive(appContext));
            return;
        }
        // Set before the asynchronous steps so a second call during selection or init is rejected
        // above.
        state = AutoLoginState.LOGGING_IN;
        DeviceIdStorageManager provider = initDeviceIdStorage();
        // Failure returns the state to NONE, so a later autoLogin can retry.
        if (provider == null) {
            Log.error(TAG, "initDeviceIdStorage failed");
            finishAutoLogin();
            return;
        }
        DeviceIDManger.getInstance().loadDeviceId(appContext, provider);
        // set language
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            GarsadexAuthForward.setLanguage("zh_CN");
        } else {
            GarsadexAuthForward.setLanguage("en_US");
        }
        // set user type
        GarsadexAuthForward.vpnSetUserType(2);
        // set session directory
        if (config.sharedMode && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sessionStore.put("Settings_SharedDir", VersionUtils.getSharedDir());
        } else {
            sessionStore.put("Settings_SharedDir",
                    new File(appContext.getFilesDir(), ".easyapp_directory").getAbsolutePath());
        }
        // logout before login
        vpnClient.vpnLogout();
        // do auto login
        authManager.reset();
        LineSelectManager.getInstance().startSelection(
                config.vpnAddress, TaskType.CONNECT, this, null);
    }

    /**
     * Returns the DeviceIdStorageManager, initializing it once with private and shared storage;
     * null only when SharedDeviceIdStorage cannot be created, leaving it uninitialized so the next
     * attempt tries again.
     */
    private DeviceIdStorageManager initDeviceIdStorage() {
        DeviceIdStorageManager provider = DeviceIdStorageManager.getInstance();
        if (provider.isInitialized()) {
            // skip if it's already initialized
            return provider;
        }
        SharedDeviceIdStorage storage = SharedDeviceIdStorage.create(appContext);
        if (storage == null) {
            Log.error(TAG, "create SharedDeviceIdStorage failed");
            return null;
        }
        provider.init(appContext, new PrivateStorage(), storage);
        return provider;
    }

    /**
     * @param line
     *            选路结果
     */
    @Override
    public void onSelectLineSuccess(LineSelectResult line) {
        // A null result or empty selectUrl ends the attempt and resets the state.
        if (line == null || TextUtils.isEmpty(line.selectUrl)) {
            Log.info(TAG, "select line success,but the addr is empty");
            finishAutoLogin();
            return;
        }
        Log.info(TAG, "LineSelect Select Line Success");
        // Parsing happens on the callback's thread, so a malformed vpnAddress ends the attempt
        // before anything is posted.
        try {
            // 让prepareSession在主线程中执行，保证线程安全
            handler.obtainMessage(AutoLoginHandler.MSG_PREPARE_SESSION, new URL(line.vpnAddress)).sendToTarget();
        } catch (MalformedURLException e) {
            Log.error(TAG, "illegal address: " + line.vpnAddress, e);
            finishAutoLogin();
        }
    }

    /**
     * @param errorCode
     *            选路失败的错误码
     */
    @Override
    public void onSelectLineFailed(int errorCode) {
        Log.warn(TAG, "onSelectLineFailed " + errorCode);
        finishAutoLogin();
    }

    /**
     * 根据选路结果准备session文件，并开始VPN初始化。<br>
     * session文件不存在或VPN初始化无法开始时，自动登录结束。
     */
    void prepareSession(URL url) {
        // url.getPort() is -1 when the address has no explicit port; that value is passed on and
        // stored unchanged.
        String addressAndPort = VersionUtils.buildAddress(url.getHost(), url.getPort());
        // The native forwarder derives the file name from the address string and this app's
        // signature key hash.
        String sessionFileName = GarsadexAuthForward.generateFileName(addressAndPort, SignatureUtils.getSignatureKeyHash(appContext));
        // In this flow Settings_SharedDir was written by doAutoLogin before line selection
        // started.
        String sessionDirectory = (String) sessionStore.getOrDefault("Settings_SharedDir", null);
        File sessionFile = new File(sessionDirectory, sessionFileName);
        // Stored before the existence check, so these keys are updated even when the attempt ends
        // here; SessionManager.deleteSessionFile reads Settings_SessionFile.
        sessionStore.put("Settings_SessionFile", sessionFile.getAbsolutePath());
        sessionStore.put("Settings_SelectedVpnAddr", url.getHost());
        sessionStore.put("Settings_SelectedVpnPort", url.getPort());
        // do not start VPN init if session file does not exist
        if (!sessionFile.exists()) {
            Log.error(TAG, "sessionFile not exists");
            finishAutoLogin();
            return;
        }
        // Added before startVpnInit so init callbacks reach this manager; finishAutoLogin removes
        // it again.
        authManager.addListener(this);
        // A false return logs out and ends the attempt directly.
        if (!authManager.startVpnInit(url.getHost(), url.getPort())) {
            Log.error(TAG, "startVpnInit failed");
            vpnClient.vpnLogout();
            finishAutoLogin();
        }
    }

    /*
     * AuthListener
     */

    @Override
    public boolean onInitFailed(AuthManager m) {
        Log.info(TAG, "onInitFailed");
        finishAutoLogin();
        return false;
    }

    @Override
    public boolean onInitSuccess(AuthManager m) {
        Log.info(TAG, "onInitSuccess");
        // A false return logs out and ends the attempt; otherwise the outcome arrives through the
        // auth callbacks below.
        if (!vpnClient.vpnLogin(19)) {
            vpnClient.vpnLogout();
            finishAutoLogin();
        }
        return false;
    }

    @Override
    public boolean onAuthFailed(int errorCode, String errorMessage, AuthManager m) {
        Log.info(TAG, "onAuthFailed");
        finishAutoLogin();
        return false;
    }

    @Override
    public boolean onAuthSuccess(int errorCode, String errorMessage, AuthManager m) {
        Log.info(TAG, "onAuthSuccess");
        // start session monitor
        SessionManager.getInstance().startSessionMonitor();
        // Set before finishAutoLogin so that call keeps LOGGED_IN and only detaches the listener;
        // the session monitor lets other processes' session-change broadcasts reach the native
        // layer.
        state = AutoLoginState.LOGGED_IN;
        finishAutoLogin();
        return false;
    }

    /**
     * Logout, session close and errors end the attempt the same way as failures.
     */
    @Override
    public boolean onLogoutFinished(AuthManager authManager) {
        finishAutoLogin();
        return false;
    }

    @Override
    public boolean onSessionClosed(AuthManager authManager) {
        finishAutoLogin();
        return false;
    }

    @Override
    public boolean onError(int errorCode) {
        finishAutoLogin();
        return false;
    }

    /**
     * Returns the state to NONE so a later autoLogin can retry, except after success, where
     * LOGGED_IN is kept; either way this manager is detached from AuthManager.
     */
    private void finishAutoLogin() {
        if (state != AutoLoginState.LOGGED_IN) {
            state = AutoLoginState.NONE;
        }
        authManager.removeListener(this);
    }

    private static Context appContext;
    private static final String TAG = "AutoLoginManager";
    /**
     * NONE allows a new attempt, LOGGING_IN blocks one, and LOGGED_IN is final for this instance.
     */
    private AutoLoginState state = AutoLoginState.NONE;
    private final SafeConfig config;
    private final ValueStore sessionStore;
    private final AuthManager authManager;
    private final VpnAuthenticator vpnClient;
    private final StartupManager activityChecker;
    /**
     * Bound to the main looper, so posted steps run on the main thread whichever thread requested
     * them.
     */
    private final Handler handler;
}
