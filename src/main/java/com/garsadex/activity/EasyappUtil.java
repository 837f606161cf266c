/*
 * Drives the gate an app passes through before its real user activity starts. It checks runtime
 * permissions, prepares device-ID storage and data migration, waits on aWork when present, and
 * optionally probes for an intranet. It then selects a VPN line, runs first and second-factor VPN
 * login, and handles app lock and SSO before launching or returning to the user activity. Control
 * moves mostly through callbacks: line selection, login results, second-auth requests, dialogs and
 * activity results each re-enter a method here that picks the next step. Instance fields carry
 * credentials, the chosen address and port, the last auth type and several flags, so a step must
 * set them before the call it triggers.
 */
package com.garsadex.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.garsadex.activity.auth.AuthDlgView;
import com.garsadex.activity.auth.SmsAuthListener;
import com.garsadex.activity.auth.SmsAuthView;
import com.garsadex.activity.view.AlertDialogView;
import com.garsadex.activity.view.AuthView;
import com.garsadex.activity.view.ButtonClickListener;
import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activity.view.LoadingView;
import com.garsadex.activity.view.LoginListener;
import com.garsadex.activity.view.LongClickListener;
import com.garsadex.activity.view.UpdateSettingsOverView;
import com.garsadex.activityhook.ActivityManagerHook;
import com.garsadex.activityhook.InstrumentationProxy;
import com.garsadex.activitylock.AuthActivityListener;
import com.garsadex.activitylock.LockActivity;
import com.garsadex.activitylock.LockConfigManager;
import com.garsadex.activitylock.LockLauncher;
import com.garsadex.activitylock.ReloginListener;
import com.garsadex.activitylock.model.LockModel;
import com.garsadex.auth.AuthConfigManager;
import com.garsadex.auth.AuthListener;
import com.garsadex.auth.AuthNativesManager;
import com.garsadex.auth.AuthManager;
import com.garsadex.auth.SessionManager;
import com.garsadex.awork.AworkManager;
import com.garsadex.awork.StateListener;
import com.garsadex.awork.VpnSession;
import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.BugReport;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.classloaderhook.LaunchInfo;
import com.garsadex.classloaderhook.StartupManager;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.sec.network.NetworkIsolateManager;
import com.garsadex.sec.network.SecureDownloadManager;
import com.garsadex.sec.policyupdate.EMMPolicyUpdateManager;
import com.garsadex.sec.providerhook.DownloadProviderUris;
import com.garsadex.sec.providerhook.MediaProviderUris;
import com.garsadex.sec.watermark.WatermarkManager;
import com.garsadex.ssl.safeapp.ActivityLockManager;
import com.garsadex.ssl.safeapp.CryptoFilesManager;
import com.garsadex.ssl.safeapp.GarsadexAuthForward;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.common.AppFrontMonitor;
import com.garsadex.ssl.vpn.common.AppPackageChecks;
import com.garsadex.ssl.vpn.common.DeviceAuthenticator;
import com.garsadex.ssl.vpn.common.DeviceIDManger;
import com.garsadex.ssl.vpn.common.DeviceIdStorageManager;
import com.garsadex.ssl.vpn.common.EmmErrorLog;
import com.garsadex.ssl.vpn.common.LineSelectionModel;
import com.garsadex.ssl.vpn.common.NullStorage;
import com.garsadex.ssl.vpn.common.PasswordStorage;
import com.garsadex.ssl.vpn.common.PrivateStorage;
import com.garsadex.ssl.vpn.common.SharedDeviceIdStorage;
import com.garsadex.ssl.vpn.common.SharedPrefsUtils;
import com.garsadex.ssl.vpn.common.SignatureUtils;
import com.garsadex.ssl.vpn.common.ThemeColors;
import com.garsadex.ssl.vpn.common.UiStrings;
import com.garsadex.ssl.vpn.common.ValueStore;
import com.garsadex.ssl.vpn.common.VersionUtils;
import com.garsadex.ssl.vpn.utils.FileUtils;
import com.garsadex.sso.GetSsoInfoTask;
import com.garsadex.sso.ResultCallback;
import com.garsadex.sso.SsoConfig;
import com.garsadex.sso.SsoInfoManager;
import com.garsadex.sso.SsoInfoSnapshot;
import com.garsadex.sso.SsoMonitor;
import com.garsadex.sso.VerifyCodeDialog;
import com.garsadex.sso.web.WebViewSSOMonitor;
import com.garsadex.vpn.client.SafeAppInfo;
import com.garsadex.vpn.client.service.line.LineSelectManager;
import com.garsadex.vpn.client.service.line.LineSelectResult;
import com.garsadex.vpn.client.service.line.SelectLineCallback;
import com.garsadex.vpn.client.service.line.TaskType;
import com.garsadex.vpn.client.service.log.SafeLog;
import com.garsadex.vpn.client.service.netmonitor.NetworkMonitor;
import com.garsadex.watcher.ComponentItem;
import com.garsadex.watcher.DownloadsProviderItem;
import com.garsadex.watcher.SafeComponentWatcher;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * EasyApp用户认证界面
 */
public class EasyappUtil extends BaseAuthActivity
        implements SmsAuthListener, InputCallback, LoginParamsCallback, LongClickListener, LoginListener, AuthActivityListener, AuthListener, StateListener,
        ResultCallback, SelectLineCallback {
    /**
     * Host of the selected VPN line. It is null until a line is chosen or read back from
     * Settings_SelectedVpnAddr, and reset to null, with vpnPort set to -1, whenever line selection
     * fails. An empty value makes credential entry select a line before logging in.
     */
    String vpnAddr = null;
    private int vpnPort = -1;
    private String certPath = null;
    private String certPassword = null;
    private String userName = null;
    private String password = null;
    /**
     * Empty until a random code is entered through RandCodeActivity or onInput; it is sent with
     * every password login of auth type 1.
     */
    private String randCode = "";
    /**
     * Read by onAuthPassed: true saves the name and password, false clears stored passwords. Login
     * result 1 and onCertLogin reset both remember flags.
     */
    private boolean savePassword = false;
    private boolean rememberUser = false;
    /**
     * Copied from settings in loadSettings. Value 2 shows the login form and allows second-factor
     * steps. Values 0 and 1 skip the form, log in with stored credentials, get other error-dialog
     * variants and are refused several second-auth types.
     */
    private int userType = 2;
    int migrationProgress = 0;
    private AuthView authView = null;
    LoadingView loadingView = null;
    private UpdateSettingsOverView updateSettingsView = null;
    /**
     * Auth type passed to the most recent doVpnLogin, or -1 before any attempt. -1 changes the
     * alert type chosen in showErrorDialog, and onRetryLogin replays this value once lineRetry is
     * set.
     */
    int lastAuthType = -1;
    private boolean needRandCode = false;
    /**
     * Selects which code field onCodeSubmitted fills: 2 for the SMS dialog, 6 for the
     * challenge dialog and 7 for the token dialog. It is set just before each dialog is shown.
     */
    private int secondAuthType = 20;
    private AuthDialog currentAuthDialog = null;
    SmsAuthDialog smsAuthDialog = null;
    private String smsCode = null;
    BaseAuthDialog tokenDialog = null;
    private String tokenCode = null;
    TipsDialog challengeDialog = null;
    private String challengeAnswer = null;
    /**
     * From the EasyApp.ShowMeReason extra. Zero means this activity is the entry point and must
     * launch the user activity. Any other value means it was shown over the running app and only
     * needs to finish once the checks pass.
     */
    private int showReason = 0;
    private LockConfigManager appLock = null;
    private ValueStore valueStore = null;
    private boolean ssoRecordEnable = false;
    private boolean ssoAuthPassed = false;
    /**
     * Set by checkWorkAreaAccess once the work-area and lock checks pass. completeLoginIfReady
     * acts only while both this and twfidEmpty are true.
     */
    private boolean readyToEnter = false;
    /**
     * True when aWork supplied no twfid, in which case no SSO info request is made. It becomes
     * false when a new twfid starts a request. needSsoRelogin treats a false value as a pending
     * SSO relogin.
     */
    boolean twfidEmpty = false;
    SsoInfoSnapshot ssoInfoSnapshot = null;
    private Intent originalIntent = null;
    /**
     * Filled by addRequiredPermissions and filtered by checkPermissions on each pass.
     */
    private final List permissionList = new ArrayList();
    /**
     * While true, onResume does not restart the flow and onPause keeps the aWork listener. This
     * lets a permission or fatal-error dialog leave and return to the activity without rerunning
     * checks. It is cleared when the permission result arrives.
     */
    private boolean permissionRequesting = false;
    private boolean activityVisible = false;
    /**
     * Records what the flow is waiting on. WAITING_AWORK_STARTED makes checkAWorkAndAuth register
     * for aWork changes even in mode 0, and lets onAWorkStateChanged mark the config ready.
     * startLoginFlow resets it to NONE.
     */
    private AuthState authPhase = AuthState.NONE;
    private GetSsoInfoTask ssoTask = null;
    /**
     * Last twfid seen in checkWorkAreaAccess. Only a change from this value issues a new SSO info
     * request, so repeated resumes with the same twfid do not re-query.
     */
    private String lastTwfid = null;
    /**
     * False for the first line selection, which uses TaskType.CONNECT and then checks the stored
     * session. Once set, by a -1000 login result or by login with no address, selection uses
     * TaskType.LOGIN_FAILED. setupSessionFile then goes straight to VPN init, and onRetryLogin
     * replays lastAuthType instead of 19. A second -1000 while set ends in an error dialog.
     */
    private boolean lineRetry = false;
    /**
     * Shared button action for every alert shown through showErrorDialog.
     */
    private final ActionCallback lineCallback = new EasyappStatusListener(this);
    /**
     * Static, so one probe result lasts for the process. 0 means not yet probed, 1 means intranet
     * and skips VPN login, and other values go to VPN authentication. prepareVpnConnection probes
     * only while it is 0.
     */
    private static int networkType;

    private StartupManager startupManager;
    private WorkConfig authState;
    private AworkManager aWorkManager;
    private LockModel lockModel;
    private LaunchInfo launchInfo;
    EasyappWeakHandler lineSelectHandler;
    private ActivityLockManager activityLockManager;
    SafeConfig settings;
    /**
     * Set by requestPermissionsWithCallback and called by onRequestPermissionsResult for request
     * code 6; a null value makes the result be ignored.
     */
    private EasyappStepCallback permissionCallback;
    private SafeConfigManager safeConfigManager;
    private AlertDialogView alertDialogView;

    // ==========================================================================
    // Core state checks
    // ==========================================================================

    private boolean needVpnSetup() {
        // True when VPN is enabled, the mode is not 1 (aWork login, see enterUserActivity) and
        // neither the VPN session nor the auth manager reports a login. onCreate and onResume
        // combine it with the other need checks to decide whether any work remains.
        return settings.vpnEnabled && authState.getLoginType() != 1 && !vpnSession.isLoggedIn() && !authManager.isLoggedIn();
    }

    private boolean needRecordLockPassword() {
        // The lock config is reloaded before asking, so a password saved in an earlier pass is
        // seen. Only mode 0 with lock enabled and SSO recording off can need a lock password.
        if (settings.lockEnabled && authState.getLoginType() == 0 && !ssoRecordEnable) {
            appLock.loadConfig();
            return !appLock.isPasswordLocked();
        }

        return false;
    }

    private boolean needSsoAuth() {
        // An SSO verification is still owed when recording is on in mode 0 and onResult has not
        // yet reported success.
        return settings.ssoEnabled && authState.getLoginType() == 0 && ssoRecordEnable && !ssoAuthPassed;
    }

    private boolean needSsoRelogin() {
        // Applies only to an entry launch (showReason 0) outside mode 0 with a twfid present.
        return settings.ssoEnabled && showReason == 0 && !twfidEmpty && authState.getLoginType() != 0;
    }

    private boolean needDeviceAuthorization() {
        // The flag is read from shared preferences with false as the default. A device never
        // marked authorized therefore always counts as needing authorization and keeps the flow
        // running. The key string is used as it stands.
        return !(Boolean) SharedPrefsUtils.get("IS_AUTHORED_BOO1L", false);
    }

    // ==========================================================================
    // Activity lifecycle
    // ==========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.info("EasyappUtil", "Easyapp onCreate...");
        super.onCreate(savedInstanceState);

        // The startup manager is attached first because launchInfo, read from it, decides theming
        // here and the target intent in launchUserActivity. onDestroy detaches it and
        // launchUserActivity releases it.
        startupManager = StartupManager.getInstance();
        startupManager.onAuthCreated(this);
        launchInfo = startupManager.getLaunchInfo();

        // A theme is applied now when the launch info says none was applied, or when Android 11
        // data conversion is pending; showAuthView applies it again when the auth view is built.
        if (!launchInfo.themeApplied || CryptoFilesManager.getInstance().isNeedConversionDataOnAndroid11(this)) {
            applyTheme();
        }

        DisplayUtils.updateDisplay(this);
        // requestWindowFeature must run before any setContentView, and every view shown later goes
        // through setContentView, so this stays ahead of them.
        requestWindowFeature(1);
        getWindow().setSoftInputMode(19);
        UiStrings.initLocale();

        showReason = getIntent().getIntExtra("EasyApp.ShowMeReason", 0);
        Log.info("EasyappUtil", "mShowEasyAppReason: " + showReason);

        safeConfigManager = SafeConfigManager.getInstance();
        settings = safeConfigManager.getConfig();
        originalIntent = getIntent();
        activityLockManager = ActivityLockManager.getInstance();
        authState = WorkConfig.getInstance();
        lineSelectHandler = new EasyappWeakHandler(this);
        appLock = LockConfigManager.getInstance();
        valueStore = ValueStore.getInstance();
        aWorkManager = AworkManager.getInstance((Context) this);

        AppFrontMonitor.getInstance().init(getApplication());
        SessionManager.setApplicationContext(getApplicationContext());

        // When shown over the running app with nothing left to do, the activity leaves at once
        // without loading settings or asking for permissions. An entry launch always runs the full
        // flow.
        if (showReason != 0 && !needVpnSetup() && !needRecordLockPassword() && !needSsoAuth() && !needSsoRelogin() && !needDeviceAuthorization()) {
            Log.info("EasyappUtil", "All tasks of EasyappUtil finish, goto user Activity");
            enterUserActivity();
            return;
        }

        // loadSettings copies user type and stored credentials before any login step reads them.
        // Permission checking comes last: it either shows the rationale dialog or continues
        // straight into migration, device-ID setup and startAuthFlow.
        loadSettings();
        if (SsoConfig.isSsoEnabled()) {
            SsoMonitor.getInstance().init(getApplication());
        }
        AuthConfigManager.getInstance().start();
        addRequiredPermissions();
        checkPermissions();
    }

    private void addRequiredPermissions() {
        // Rebuilt from scratch each time so repeated calls add no duplicates. Storage write is
        // always requested, phone state only when media protection is on without photo protection,
        // and camera only inside the media provider package itself.
        permissionList.clear();
        permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");

        if (!settings.photoProtectEnabled && settings.mediaProtectEnabled) {
            permissionList.add("android.permission.READ_PHONE_STATE");
        }

        if ("com.garsadex.emm.media".equals(getPackageName())) {
            permissionList.add("android.permission.CAMERA");
        }
    }

    final void checkPermissions() {
        // Runs at startup and wherever EasyappUtilCallback handles a permission outcome. With
        // anything ungranted it asks and returns. Once all are granted, migration runs before
        // device-ID storage init, and a storage failure stops at the fatal dialog instead of
        // starting authentication.
        List permissions = filterUngrantedPermissions(permissionList);

        if (!permissions.isEmpty()) {
            Log.info("EasyappUtil", "shouldRequestPermissions: true");
            requestPermissionsWithCallback(String.format(UiStrings.text.permissionRationaleFormat, getAppLabel()), permissions, new EasyappUtilCallback(this));
        } else {
            migrateShareData();

            if (!initDeviceIdStorage()) {
                showFatalErrorDialog();
            } else {
                startAuthFlow();
            }
        }
    }

    /**
     * Copies the shared _EXT files from the sdcard directory into the easyapp directory, only on
     * API 30 and later and only when Android 11 conversion is not pending. If the easyapp
     * directory already holds any _EXT file, migration counts as done and nothing is copied. A
     * missing or empty easyapp directory proceeds to copy. Files without the _EXT suffix are
     * ignored.
     */
    private void migrateShareData() {
        Log.info("EasyappUtil", "migratingShareData");

        if (Build.VERSION.SDK_INT < 30) {
            return;
        }

        if (CryptoFilesManager.getInstance().isNeedConversionDataOnAndroid11(this)) {
            Log.info("EasyappUtil", "Android11 conversion data,don't need to conversion migratingShareData");
            return;
        }

        File easyappDir = VersionUtils.getEasyappDir();
        boolean hasExtFiles = false;

        if (easyappDir.exists()) {
            // listFiles returns null on an I/O error or for a non-directory; null and empty both
            // fall through to the copy below.
            File[] files = easyappDir.listFiles();

            if (files != null && files.length != 0) {
                for (File file : files) {
                    if (file.getName().endsWith("_EXT")) {
                        hasExtFiles = true;
                        break;
                    }
                }

                if (hasExtFiles) {
                    Log.info("EasyappUtil", "migratingShareData have _EXT files");
                    return;
                }
            } else {
                Log.info("EasyappUtil", "migratingShareData getEasyappDir() don't have files!");
            }
        }

        // The target directory may not exist yet when the check above was skipped, so it is
        // created before any copy.
        easyappDir.mkdirs();
        File sdcardDir = VersionUtils.getSdcardDir();

        if (sdcardDir.exists()) {
            File[] sdcardFiles = sdcardDir.listFiles();

            if (sdcardFiles != null) {
                for (File file : sdcardFiles) {
                    String fileName = file.getName();

                    if (fileName.endsWith("_EXT")) {
                        File targetFile = new File(easyappDir, fileName);
                        FileUtils.copy(file, targetFile);
                        Log.info("EasyappUtil", "migratingShareData file=" + file + "<=>" + targetFile);
                    }
                }
            }

            Log.info("EasyappUtil", "migratingShareData /sdcard/.easyapp_directory");
        }
    }

    /**
     * Supplies the app name for the %s in the permission rationale format.
     */
    private String getAppLabel() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * Returns true at once if storage was already initialized in an earlier pass. With sdcard
     * write permission, a shared device-ID store is created, and a null result is the only
     * failure. Without the permission a NullStorage is used instead, so a denied storage
     * permission still succeeds. The chosen store is paired with PrivateStorage in the manager.
     */
    private boolean initDeviceIdStorage() {
        DeviceIdStorageManager storageManager = DeviceIdStorageManager.getInstance();

        if (storageManager.isInitialized()) {
            return true;
        }

        DeviceAuthenticator deviceIdentifier;

        if (FileUtils.hasSdcardWritePermission()) {
            deviceIdentifier = SharedDeviceIdStorage.create(getApplicationContext());
            if (deviceIdentifier == null) {
                Log.error("EasyappUtil", "create SharedDeviceIdStorage failed");
                return false;
            }
        } else {
            deviceIdentifier = new NullStorage();
            Log.info("EasyappUtil", "app doesn't have sdcard write permission!");
        }

        PrivateStorage privateStorage = new PrivateStorage();
        storageManager.init(getApplicationContext(), privateStorage, deviceIdentifier);
        return true;
    }

    /**
     * Sets permissionRequesting so onResume does not restart the flow behind this dialog. The
     * dialog cannot be cancelled, and its only button runs OpenSettingsAndExitListener.
     */
    private void showFatalErrorDialog() {
        permissionRequesting = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setTitle(UiStrings.text.deviceIdErrorTitle).setMessage(UiStrings.text.deviceIdErrorMessage).setPositiveButton(UiStrings.text.deviceIdErrorButton, new OpenSettingsAndExitListener(this));
        builder.create().show();
    }

    /**
     * Loads the device ID first, and the phone-based ID only when phone-state permission is held.
     * Pending Android 11 migration stops the flow here. An entry launch with aWork installed but
     * not running waits on aWork. Otherwise the config is marked ready: mode 0 logs in directly
     * while other modes wait for aWork. Shown-over launches go straight to startLoginFlow.
     */
    private void startAuthFlow() {
        BugReport.init(this, SafeLog.getLogPath(this));
        DeviceIdStorageManager storageManager = DeviceIdStorageManager.getInstance();
        DeviceIDManger deviceIdManager = DeviceIDManger.getInstance();
        deviceIdManager.loadDeviceId(this, storageManager);

        if (hasPermission("android.permission.READ_PHONE_STATE")) {
            deviceIdManager.loadPhoneDeviceId(this, storageManager);
        }

        if (waitForDataMigration()) {
            return;
        }

        if (showReason == 0) {
            aWorkManager.init();

            if (aWorkManager.isInstalled() && !aWorkManager.hasLoginSession()) {
                authPhase = AuthState.WAITING_AWORK_STARTED;
                showLoadingView(UiStrings.text.waitingAwork);

                // When not visible, onResume calls checkAWorkAndAuth instead, so the listener is
                // only registered while the activity is in the foreground.
                if (activityVisible) {
                    checkAWorkAndAuth();
                }
            } else {
                authState.initWork(true);

                if (authState.getLoginType() == 0) {
                    startLoginFlow();
                } else {
                    showLoadingView(UiStrings.text.waitingAwork);

                    if (activityVisible) {
                        checkAWorkAndAuth();
                    }
                }
            }
        } else {
            startLoginFlow();
        }
    }

    private void checkAWorkAndAuth() {
        // Registers for aWork state changes and evaluates the current state at once, so a state
        // reached before registration is not missed. In mode 0 it does nothing unless the flow is
        // waiting for aWork to start. onPause removes the listener.
        if (authPhase == AuthState.WAITING_AWORK_STARTED || authState.getLoginType() != 0) {
            aWorkManager.setListener(this);
            onStateChanged();
        }
    }

    @Override
    public void onStateChanged() {
        // Once the config is ready in mode 0 there is nothing to wait for, so later aWork events
        // are ignored. Otherwise, aWork absent means log in without it. Installed but not running
        // means launch it and keep waiting. Running but not logged in, or just started, marks the
        // config ready and logs in. Any other case logs in without changing readiness.
        if (authState.isInitialized() && authState.getLoginType() == 0) {
            return;
        }

        if (!aWorkManager.isInstalled()) {
            authPhase = AuthState.NONE;
            authState.initWork(true);
            startLoginFlow();
        } else if (!aWorkManager.hasLoginSession()) {
            authPhase = AuthState.WAITING_AWORK_STARTED;
            aWorkManager.startAworkIfNeeded();
        } else if (!authState.isLoggedIn()) {
            authState.initWork(true);
            startLoginFlow();
        } else if (authPhase == AuthState.WAITING_AWORK_STARTED) {
            authState.initWork(true);
            startLoginFlow();
        } else {
            startLoginFlow();
        }
    }

    // ==========================================================================
    // Core authentication flow
    // ==========================================================================

    private void startLoginFlow() {
        // Clears the wait phase first so later aWork events are not taken as a pending start. Mode
        // 1 goes through the aWork work area. Other modes stop SSO recording, store the app id for
        // SSO, release aWork and begin VPN preparation.
        authPhase = AuthState.NONE;

        if (authState.getLoginType() == 1) {
            checkWorkAreaAccess();
        } else {
            SsoMonitor.getInstance().setRequestRecording(false);
            SsoConfig.putValue("app_id", settings.appId);
            aWorkManager.releaseNotifier();
            prepareVpnConnection();
        }
    }

    private void prepareVpnConnection() {
        // An aWork install or update requirement stops the flow at the aWork dialog. Otherwise the
        // lock model is configured with mode and lock type 0, and the activity lock started,
        // before network detection. Probing needs the feature, a host and VPN on. The result is
        // cached in networkType, and without probing the flow behaves as type 2.
        if (authState.needAworkInstall()) {
            showAWorkDialog();
            return;
        }

        activityLockManager.updateLock(authState, 0, 0);
        lockModel = activityLockManager.getLockBase();
        activityLock.init(getApplication(), authState, aWorkManager, lockModel);

        if (settings.intranetDetectEnabled && !TextUtils.isEmpty(settings.intranetDetectHost) && settings.vpnEnabled) {
            if (networkType == 0) {
                detectNetworkType();
            } else {
                onNetworkTypeDetected(networkType);
            }
        } else {
            onNetworkTypeDetected(2);
        }
    }

    /**
     * Used in mode 1. The user must be in the aWork work area first; otherwise aWork is asked to
     * enter it and the method returns without continuing.
     */
    private void checkWorkAreaAccess() {
        if (!authState.isInWorkArea()) {
            authPhase = AuthState.WAITING_AWORK_ENTER_WORK_AREA;
            aWorkManager.startAworkToWorkArea(this);
            return;
        }

        String vpnAddr = authState.getVpnUrl();
        String twfid = authState.getTwfid();
        // Only a changed, non-empty twfid starts an SSO info request. Auth type 1 is used when the
        // package checks support it or an SSO session exists, otherwise 3. Any earlier task is
        // cancelled after the new one is issued, so at most one request stays active here.
        boolean twfidChanged = !TextUtils.equals(lastTwfid, twfid);
        lastTwfid = twfid;

        if (TextUtils.isEmpty(twfid)) {
            Log.warn("EasyappUtil", "twfid is empty, not do sso login");
            twfidEmpty = true;
        } else if (twfidChanged) {
            twfidEmpty = false;
            int authType = (AppPackageChecks.isSupported() || SsoMonitor.getInstance().hasReadyItem()) ? 1 : 3;

            GetSsoInfoTask task = SsoInfoManager.getInstance().fetchSsoInfo(authType, vpnAddr, twfid, new SsoResultCallback(this));

            if (ssoTask != null) {
                ssoTask.cancel(true);
            }

            ssoTask = task;
        }

        // The lock model is rebuilt with the aWork mode and lock type and refreshed. If it has not
        // loaded yet, the method returns and nothing proceeds on this call.
        activityLockManager.updateLock(authState, authState.getLoginType(), authState.getWorkVersion().activityLockVersion);
        lockModel = activityLockManager.getLockBase();
        lockModel.loadConfig();

        if (!lockModel.isAuthFinished()) {
            return;
        }

        if (!lockModel.isForceLocked()) {
            authPhase = AuthState.WAITING_AWORK_ENTER_WORK_AREA;
            aWorkManager.startAworkToWorkArea(this);
            return;
        }

        Log.info("EasyappUtil", "lockEnabled=" + lockModel.isEnabled() + ", locked=" + lockModel.isLocked() + ", lockHiddenDuration=" + lockModel.getLastFrozenTime());

        // A lock is due when it is locked or the allowed hidden duration is zero or less. In that
        // case the lock state is reset and the user is sent back through the aWork work area
        // instead of entering. Only when no lock is due does the flow mark itself ready and try to
        // complete.
        if (lockModel.isEnabled() && (lockModel.isLocked() || lockModel.getLastFrozenTime() <= 0L)) {
            lockModel.lock().reset();
            authPhase = AuthState.WAITING_AWORK_ENTER_WORK_AREA;
            aWorkManager.startAworkToWorkArea(this);
            return;
        }

        readyToEnter = true;
        completeLoginIfReady();
    }

    /**
     * Keeps the login button text in step with the flag. authView is used without a null check, so
     * callers must run after showAuthView.
     */
    private void setSsoRecordEnabled(boolean flag) {
        ssoRecordEnable = flag;

        if (ssoRecordEnable) {
            authView.setLoginText(UiStrings.text.ssoLoginText);
        } else {
            authView.setLoginText(UiStrings.text.loginText);
        }
    }

    public void onSsoConfigCheck() {
        // Turns on SSO recording only when SSO is enabled, VPN is on and the SSO config loads. A
        // load failure leaves recording off and shows a two-second toast.
        if (SsoConfig.isSsoEnabled() && settings.vpnEnabled) {
            if (SsoConfig.isInitialized()) {
                setSsoRecordEnabled(true);
            } else {
                Log.error("EasyappUtil", "sso config init fail");
                ToastQueue.getInstance().show(this, UiStrings.text.ssoInitFailed, 2000L);
            }
        }
    }

    // ==========================================================================
    // Network detection
    // ==========================================================================

    private void detectNetworkType() {
        // Shows the auth view with a progress message and probes the intranet host on a background
        // thread. The thread reports through ActivityWeakHandler and receives the start time for
        // its timeout; no result is handled in this method.
        Log.info("EasyappUtil", "Detecting network type...");
        showAuthView();
        showProgress(UiStrings.text.progressTitle, UiStrings.text.detectingNetwork);

        String target = settings.intranetDetectHost;
        short port = (short) settings.intranetDetectPort;
        ActivityWeakHandler detectHandler = new ActivityWeakHandler(this);
        long timeoutStamp = System.currentTimeMillis();

        Thread connectThread = new ConnectivityCheckThread(this, target, port, timeoutStamp, detectHandler);
        connectThread.start();
    }

    void onNetworkTypeDetected(int type) {
        // Caches the type for the process. Type 1 (intranet) skips VPN login and goes straight to
        // the user activity. Every other value, including the default 2, runs VPN authentication.
        networkType = type;

        if (type == 1) {
            Log.info("EasyappUtil", "sNetworkType = NETWORK_TYPE_INTRANET");
            EmmErrorLog.report(6922, "intranet detected");
            enterUserActivity();
        } else {
            Log.info("EasyappUtil", "sNetworkType = NETWORK_TYPE_INTERNET");
            EmmErrorLog.report(6925, "internet detected");
            authenticateVpn();
        }
    }

    // ==========================================================================
    // VPN authentication entry
    // ==========================================================================

    private void authenticateVpn() {
        // The configured auth type must fit the session's auth rank before anything else; a
        // mismatch ends at an error dialog. With VPN off, the lock is initialized without VPN. The
        // login screen still runs when device authorization or a lock password is pending. A
        // lock-only setup goes to session checking, and a setup with neither goes straight in.
        if (!isAuthRankAllowed(AuthConfigManager.getInstance().getAuthType())) {
            showErrorDialog(0, UiStrings.text.authFailedTitle, UiStrings.text.authRankNotAllowed);
            return;
        }

        if (settings.vpnEnabled) {
            startVpnAuthFlow();
        } else {
            appLock.init(this, VersionUtils.getServerId(settings.vpnAddress), settings.shareSession, settings.vpnEnabled, false, vpnSession);

            if (needDeviceAuthorization() || needRecordLockPassword()) {
                Log.info("EasyappUtil", "needDeviceAuthorization: " + needDeviceAuthorization() + ", needRecordLockPassword: " + needRecordLockPassword());
                startVpnAuthFlow();
            } else if (settings.lockEnabled) {
                checkSession(null, false);
            } else {
                enterUserActivity();
            }
        }
    }

    // ==========================================================================
    // Session & VPN initialization
    // ==========================================================================

    private void checkSession(File sessionFile, boolean checkFileExists) {
        // sessionFile may be null when checkFileExists is false, since the && never reaches it. In
        // that case the session counts as valid and only the lock password matters. With the check
        // on, the session must be unexpired and its file present. Without a shared session, a
        // missing lock password also invalidates it: shared off, file present, no password gives
        // sessionValid false.
        appLock.loadConfig();
        boolean sessionValid = !(checkFileExists && (appLock.isResourceExpired() || !sessionFile.exists()));
        boolean passwordMatch = appLock.isPasswordLocked();

        if (checkFileExists && !settings.shareSession && !passwordMatch) {
            sessionValid = false;
        }

        // Any invalid session or missing lock password clears the stored session before the next
        // step is chosen.
        if (!sessionValid || !passwordMatch) {
            Log.error("EasyappUtil", "session invalid");
            SessionManager.deleteSessionFile();
        }

        // Entry launch: a valid session with a lock password goes to the startup lock screen.
        // Otherwise the VPN is initialized when VPN is on or an address is known, else the login
        // flow starts. Shown-over launches skip the lock screen and decide only on the address.
        if (showReason == 0) {
            if (passwordMatch && sessionValid) {
                showStartupLockAuth();
            } else if (settings.vpnEnabled || !TextUtils.isEmpty(vpnAddr)) {
                initVpnAddress();
            } else {
                startVpnAuthFlow();
            }
        } else if (!TextUtils.isEmpty(vpnAddr)) {
            initVpnAddress();
        } else {
            startVpnAuthFlow();
        }
    }

    // ==========================================================================
    // View management
    // ==========================================================================

    private void showAuthView() {
        // Builds the auth view once, applying the theme before construction. Later calls do
        // nothing, so after another view has been set this does not bring the auth view back.
        if (authView == null) {
            applyTheme();
            authView = new AuthView(this, settings);
            setContentView(authView);
            authView.clearInput();
        }
    }

    /**
     * The message is set only when the view is first built, so a later call with a different
     * message still shows the first text. showUpdateSettings below behaves the same way for its
     * title, button and listener.
     */
    private void showLoadingView(String message) {
        if (loadingView == null) {
            loadingView = new LoadingView(this);
            loadingView.setMessage(message);
        }

        setContentView(loadingView);
    }

    private void showAlertDialogView() {
        if (alertDialogView == null) {
            alertDialogView = new AlertDialogView(this);
        }

        setContentView(alertDialogView);
    }

    void showUpdateSettings(String title, String buttonText, ButtonClickListener listener) {
        if (updateSettingsView == null) {
            updateSettingsView = new UpdateSettingsOverView(this);
            updateSettingsView.setTitle(title);
            updateSettingsView.setButtonClick(listener);
            updateSettingsView.setButtonTxt(buttonText);
        }

        setContentView(updateSettingsView);
    }

    // ==========================================================================
    // VPN auth flow
    // ==========================================================================

    private void startVpnAuthFlow() {
        // An entry launch with a live VPN login goes straight in. Otherwise the SDK language
        // follows the device locale (zh or English) and the SDK user type is fixed at 2. The
        // shared session directory is the app's private files directory unless session sharing is
        // on and external storage is mounted.
        Log.info("EasyappUtil", "enter");
        showAuthView();

        if (vpnSession.isLoggedIn() && showReason == 0) {
            enterUserActivity();
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                GarsadexAuthForward.setLanguage("zh_CN");
            } else {
                GarsadexAuthForward.setLanguage("en_US");
            }

            GarsadexAuthForward.vpnSetUserType(2);

            if (!settings.shareSession || !Environment.getExternalStorageState().equals("mounted")) {
                valueStore.put("Settings_SharedDir", new File(getFilesDir(), ".easyapp_directory").getAbsolutePath());
            } else {
                valueStore.put("Settings_SharedDir", VersionUtils.getSharedDirPath());
            }

            // Login state is reset and this activity registers as auth listener before any login
            // call. onDestroy removes it again.
            vpnSession.markLoggedOut();
            authManager.reset();
            authManager.addListener(this);

            if (settings.vpnEnabled) {
                vpnSession.setReloginDelegate(new ReloginListener());
            }

            // The last selected line is read back from the value store, with null and -1 as
            // defaults when nothing was stored.
            vpnAddr = (String) valueStore.getOrDefault("Settings_SelectedVpnAddr", null);
            vpnPort = (Integer) valueStore.getOrDefault("Settings_SelectedVpnPort", -1);

            if (isLockEnabled()) {
                LockLauncher.startLockScreen();
                appLock.startTimer();

                // With lock enabled, a remembered line but no lock password clears stored
                // passwords.
                if (!TextUtils.isEmpty(vpnAddr) && !appLock.isPasswordLocked()) {
                    PasswordStorage.clear(this);
                }
            }

            // With no address or no saved session, the stored session is cleared and a fresh line
            // selection starts; otherwise the login form is shown for the remembered line.
            if (TextUtils.isEmpty(vpnAddr) || !authManager.hasSavedSession()) {
                authManager.clear();
                startLineSelection(settings.vpnAddress);
            } else {
                setLoginFormVisible();
            }
        }
    }

    // ==========================================================================
    // Permissions
    // ==========================================================================

    @SuppressLint("NewApi")
    private List filterUngrantedPermissions(List permissions) {
        List ungranted = new ArrayList();

        if (Build.VERSION.SDK_INT < 23) {
            return ungranted;
        }

        if (getApplicationInfo().targetSdkVersion < 23) {
            return ungranted;
        }

        for (String permission : (List<String>) permissions) {
            if (checkSelfPermission(permission) != 0) {
                ungranted.add(permission);
            }
        }

        return ungranted;
    }

    /**
     * Stores the callback for onRequestPermissionsResult and sets permissionRequesting so
     * lifecycle callbacks leave the flow alone. The auth view is shown first so the rationale
     * dialog has content behind it.
     */
    private void requestPermissionsWithCallback(String rationale, List permissions, EasyappStepCallback callback) {
        Log.info("EasyappUtil", "requestPermissions");
        permissionRequesting = true;
        permissionCallback = callback;

        if (authView == null) {
            showAuthView();
        }

        showPermissionRationale(rationale, permissions);
    }

    /**
     * Appends one line per permission from the description map under the rationale text. The
     * dialog cannot be dismissed except through its button.
     */
    private void showPermissionRationale(String rationale, List permissions) {
        StringBuilder message = new StringBuilder(rationale);

        for (String permission : (List<String>) permissions) {
            message.append("\n- ");
            message.append(UiStrings.text.permissionDescriptions.get(permission));
        }

        new AlertDialog.Builder(this).setTitle(UiStrings.text.permissionTitle).setMessage(message.toString()).setPositiveButton(UiStrings.text.permissionConfirm, new DismissAndRequestPermissionsListener(this, permissions))
                .setCancelable(false).show();
    }

    @SuppressLint("NewApi")
    void requestRuntimePermissions(List permissions) {
        String[] permissionArray = new String[permissions.size()];
        permissions.toArray(permissionArray);

        requestPermissions(permissionArray, 6);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 6) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Any non-zero grant result counts as denied, while an empty results array leaves
        // allGranted true. permissionRequesting is cleared before the callback runs, so the
        // callback can start a new request.
        permissionRequesting = false;
        boolean allGranted = true;

        for (int result : grantResults) {
            if (result != 0) {
                allGranted = false;
                break;
            }
        }

        if (permissionCallback == null) {
            return;
        }

        if (!allGranted) {
            permissionCallback.onShowPermissionSettings();
        } else {
            permissionCallback.onRequestPermission();
        }
    }

    /**
     * Offers to open system settings or cancel after a denial; the dialog cannot be dismissed by
     * back or outside touch.
     */
    final void showPermissionSettingsDialog() {
        new AlertDialog.Builder(this).setTitle(UiStrings.text.permissionTitle)
                .setMessage(UiStrings.text.permissionDeniedMessage)
                .setPositiveButton(UiStrings.text.openSettings, new OpenSettingsAndExitListener(this))
                .setNegativeButton(UiStrings.text.cancel, new DismissAndExitListener(this))
                .setCancelable(false).show();
    }

    /**
     * Opens this package's app-details settings page in a new task.
     */
    final void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // ==========================================================================
    // Lock state helpers
    // ==========================================================================

    private boolean isLockEnabled() {
        return settings.lockEnabled && settings.userType == 2 && authState.getLoginType() == 0;
    }

    /**
     * For non-zero modes the lock comes from the aWork lock model, which stays null until a
     * configure call has run.
     */
    private boolean isLockEnabledWithAWork() {
        return authState.getLoginType() != 0 && lockModel != null && lockModel.isEnabled();
    }

    // ==========================================================================
    // Completion logic
    // ==========================================================================

    final void completeLoginIfReady() {
        if (readyToEnter && twfidEmpty) {
            if (ssoInfoSnapshot != null) {
                SsoMonitor.getInstance().setSsoInfo(ssoInfoSnapshot);
            }

            SsoMonitor.getInstance().startMonitoring(this);
            activityLock.init(getApplication(), authState, aWorkManager, lockModel);
            NetworkIsolateManager.getInstance().setSecureNetworkEnabled(this.authState.shouldUseSecureNetwork());

            if (!EMMPolicyUpdateManager.getInstance().isVpnSupportDynamicPolicy()) {
                WatermarkManager.getInstance().init(getApplication(), this.authState);
            } else if (EMMPolicyUpdateManager.getInstance().needUseDynamicPolicy()) {
                WatermarkManager.getInstance().init(getApplication(), this.authState);
                EMMPolicyUpdateManager.getInstance().execLocalPolicy();
                Log.info("EasyappUtil", "begin observer msg");
                EMMPolicyUpdateManager.getInstance().handleObserver(this);
            } else {
                Log.info("EasyappUtil", "no need observer msg, reason: is not EasyWork mode");
            }

            // Migration is checked after policies start and before entering, so pending Android 11
            // conversion shows the progress view instead. A safe app needing an update that has
            // not been prompted yet is sent to aWork for update instead of entering.
            if (waitForDataMigration()) {
                return;
            }

            SafeAppInfo safeAppInfo = authState.getSafeAppInfo();

            if (safeAppInfo != null && !aWorkManager.userCancelledUpdate && safeAppInfo.needsUpdate(getApplicationContext())) {
                Log.info("EasyappUtil", "startAWorkToWorkArea to prompt user update safeapp");
                aWorkManager.startSappUpdate(this);
            } else {
                enterUserActivity();
            }
        }
    }

    // ==========================================================================
    // Lifecycle callbacks
    // ==========================================================================

    @Override
    protected void onResume() {
        // Marks the activity visible for startAuthFlow. While a permission or fatal dialog is up
        // nothing else runs. An entry launch, or any remaining need, re-checks aWork and refreshes
        // the lock. A shown-over launch with nothing left goes straight in.
        super.onResume();
        activityVisible = true;

        if (permissionRequesting) {
            return;
        }

        if (showReason == 0 || needVpnSetup() || needRecordLockPassword() || needSsoAuth() || needSsoRelogin() || needDeviceAuthorization()) {
            checkAWorkAndAuth();

            if (appLock != null) {
                appLock.startTimer();
            }
        } else {
            Log.info("EasyappUtil", "All tasks of EasyappUtil finish, goto user Activity");
            enterUserActivity();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.info("EasyappUtil", "window has focus:" + hasFocus);

        // Moves input focus into the auth view whenever the window regains focus and the view
        // exists.
        if (hasFocus && authView != null) {
            authView.requestInputFocus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The aWork listener is kept during a permission request so aWork events still arrive
        // while a system permission dialog covers the activity.
        activityVisible = false;

        if (!permissionRequesting) {
            aWorkManager.clearListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        startupManager.onAuthDestroyed(this);
        authManager.removeListener(this);
        super.onDestroy();
    }

    // ==========================================================================
    // VPN address initialization
    // ==========================================================================

    public boolean initVpnAddress() {
        Log.info("EasyappUtil", "startVpnAddrInit...");
        String errorMessage = UiStrings.text.vpnInitFailed;

        if (!authManager.startVpnInit(vpnAddr, vpnPort)) {
            Log.error("EasyappUtil", "startVpnInit failed: " + vpnSession.vpnGeterr());
            showErrorDialog(1, UiStrings.text.vpnErrorTitle, errorMessage);
            return false;
        }

        return true;
    }

    // ==========================================================================
    // Line selection
    // ==========================================================================

    final void startLineSelection(String serverAddress) {
        Log.info("EasyappUtil", "startSelectAddress!");

        if (!lineRetry) {
            showProgress(UiStrings.text.progressTitle, UiStrings.text.selectingLine);
            LineSelectManager.getInstance().startSelection(serverAddress, TaskType.CONNECT, this, null);
        } else {
            showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingIn);
            LineSelectManager.getInstance().startSelection(serverAddress, TaskType.LOGIN_FAILED, this, null);
        }
    }

    // ==========================================================================
    // Session file setup
    // ==========================================================================

    final void setupSessionFile() {
        NetworkMonitor.getInstance().init(this);
        LineSelectionModel.getInstance().registerNetworkMonitor();

        String fileName = GarsadexAuthForward.generateFileName(VersionUtils.getServerId(vpnAddr, vpnPort),
                SignatureUtils.getSignatureKeyHash(this));
        String sessionDir = (String) valueStore.getOrDefault("Settings_SharedDir", null);
        File sessionFile = new File(sessionDir, fileName);

        valueStore.put("Settings_SessionFile", sessionFile.getAbsolutePath());
        valueStore.put("Settings_SelectedVpnAddr", vpnAddr);
        valueStore.put("Settings_SelectedVpnPort", Integer.valueOf(vpnPort));

        if (sessionFile.exists()) {
            EmmErrorLog.report(6930, "session file exist");
        } else {
            EmmErrorLog.report(6929, "session file not exist");
        }

        // With lock and VPN both on, the lock is initialized for this server. A retry goes
        // straight to VPN init, while the first pass checks the session file for a startup unlock.
        // Otherwise the VPN is initialized directly.
        if (isLockEnabled() && settings.vpnEnabled) {
            String lockKey = VersionUtils.getServerId(vpnAddr, vpnPort);
            appLock.init(this, lockKey, settings.shareSession, settings.vpnEnabled, true, vpnSession);

            if (lineRetry) {
                initVpnAddress();
            } else {
                checkSession(sessionFile, true);
            }
        } else {
            initVpnAddress();
        }
    }

    // ==========================================================================
    // AuthListener callbacks
    // ==========================================================================

    @Override
    public boolean onInitFailed(AuthManager authStarter) {
        showErrorDialog(1, UiStrings.text.vpnErrorTitle, UiStrings.text.vpnInitFailed);
        Log.info("EasyappUtil", "RESULT_VPN_INIT_FAIL, error is " + vpnSession.vpnGeterr());
        return false;
    }

    /**
     * Static, so it runs without an instance. No session, or an empty optionalAuthValue, allows
     * every type. A non-numeric value becomes -1 and is refused, as is any rank the native check
     * rejects. For example, abc logs the parse error and returns false, while an empty value
     * returns true.
     */
    public static boolean isAuthRankAllowed(int authType) {
        VpnSession session = WorkConfig.getInstance().getVpnSession();

        if (session != null && !TextUtils.isEmpty(session.optionalAuthValue)) {
            int authRank;

            try {
                authRank = Integer.parseInt(session.optionalAuthValue);
            } catch (NumberFormatException e) {
                Log.error("EasyappUtil", "", e);
                authRank = -1;
            }

            if (authRank != -1 && AuthNativesManager.nIsFitAuth(authType, authRank)) {
                return true;
            }

            Log.warn("EasyappUtil", "authrank:" + session.optionalAuthValue);
            return false;
        }

        return true;
    }

    @Override
    public boolean onInitSuccess(AuthManager authStarter) {
        // The first pass retries with auth type 19. After a line retry, the last explicit auth
        // type is replayed with the credentials still held in the fields.
        if (!lineRetry) {
            doVpnLogin(19);
        } else {
            doVpnLogin(lastAuthType);
        }

        return false;
    }

    @Override
    public boolean onAuthFailed(int result, String message, AuthManager authStarter) {
        // Result 1 clears both remember flags, so onAuthPassed clears rather than saves stored
        // passwords.
        if (result == 1) {
            rememberUser = false;
            savePassword = false;
        }

        // classifyError sorts the message first. Type 4 goes to showPasswordError. Types 1 and 2
        // leave the switch, require a random code next time and show an error dialog; type 1 is
        // also reported.
        int errorType = classifyError(message);

        if (errorType == 4) {
            showAuthMessage(message);
            return false;
        }

        switch (errorType) {
            case 1:
                EmmErrorLog.report(6911, "evil login detected");
                break;
            case 2:
                break;
            default:
                // Results other than 19 after a non-19 attempt map to specific dialogs: 2
                // password, 7 retry, 6 frozen, 4 error code, -1000 line reselection, and anything
                // else a generic failure whose alert type follows userType. When the result or the
                // last attempt is 19, the stored session is cleared, the login form shown, and a
                // random code required if the server asks.
                if (result != 19 && lastAuthType != 19) {
                    if (result == 2) {
                        dismissProgress();
                        showSmsError(vpnSession.vpnGeterr());
                        return false;
                    }

                    if (result == 7) {
                        dismissProgress();
                        showRetryError(vpnSession.vpnGeterr());
                        return false;
                    }

                    if (result == 6) {
                        dismissProgress();
                        showFrozenError(vpnSession.vpnGeterr());
                        return false;
                    }

                    if (result == 4) {
                        dismissProgress();
                        showErrorMessage(vpnSession.getResultCode(0), vpnSession.vpnGeterr());
                        return false;
                    }

                    // -1000 drops the chosen line. The first time, lineRetry is set and a new
                    // selection starts. The second time the user gets a line-selection error. For
                    // example, a stale stored address fails the first auth, a fresh line is
                    // chosen, and onRetryLogin replays lastAuthType.
                    if (result == -1000) {
                        Log.info("EasyappUtil", "FIRST AUTH failed, need to re-select line");
                        vpnAddr = null;
                        vpnPort = -1;

                        if (!lineRetry) {
                            lineRetry = true;
                            startLineSelection(settings.vpnAddress);
                            return false;
                        }

                        showErrorDialog(1, UiStrings.text.vpnErrorTitle, UiStrings.text.lineSelectFailed);
                        return false;
                    }

                    if (userType != 0 && 1 != userType) {
                        showErrorDialog(0, UiStrings.text.authFailedTitle, vpnSession.vpnGeterr());
                    } else {
                        showErrorDialog(1, UiStrings.text.authFailedTitle, vpnSession.vpnGeterr());
                    }

                    Log.info("EasyappUtil", "RESULT_VPN_AUTH_FAIL, error is " + vpnSession.vpnGeterr());
                    return false;
                }

                SessionManager.deleteSessionFile();
                setLoginFormVisible();

                if (GarsadexAuthForward.nVpnNeedRndCode(false).equals("true")) {
                    needRandCode = true;
                }

                return false;
        }

        needRandCode = true;

        if (userType != 0 && 1 != userType) {
            showErrorDialog(0, UiStrings.text.authFailedTitle, vpnSession.vpnGeterr());
        } else {
            showErrorDialog(1, UiStrings.text.authFailedTitle, UiStrings.text.illegalLogin);
        }

        return false;
    }

    @Override
    public boolean onAuthSuccess(int result, String message, AuthManager authStarter) {
        // Result 20 means no further factor is needed. MAM is enabled from the session flag, and
        // without MAM an expired inject time blocks entry with a dialog; otherwise auth passes.
        // Other results pick the second factor: 0 certificate, 1 next password, 2 SMS, 4
        // phone-state device ID, 6 challenge, 7 token.
        if (result == 20) {
            int enableMam = vpnSession.getMamEnabled();
            Log.debug("EasyappUtil", "enableMam ==" + enableMam);
            vpnSession.setMamEnabled(enableMam == 1);

            if (enableMam != 1 && isInjectTimeExpired()) {
                showAlert(0, UiStrings.text.vpnErrorTitle, UiStrings.text.mamExpired, new LogoutAction(this));
                return false;
            }

            Log.info("EasyappUtil", "Ssl vpn auth success!");
            onAuthPassed();
        } else {
            switch (result) {
                case 0:
                    dismissProgress();

                    // User types other than 2 are refused certificate and SMS second factors, with
                    // the refusal reported separately for types 0 and 1.
                    if (userType != 2) {
                        if (userType == 0) {
                            EmmErrorLog.report(6902, "anonymous-user auth failed");
                        } else {
                            EmmErrorLog.report(6904, "public-user auth failed");
                        }

                        showErrorDialog(0, UiStrings.text.authFailedTitle, UiStrings.text.secondAuthNotAllowed);
                        return false;
                    }

                    // Small screens use a full activity and large screens a dialog; the
                    // NextAuth.Cert extra marks the activity as a second-factor request.
                    if (!DisplayUtils.isTablet(this)) {
                        Intent intent = new Intent(this, CertManageActivity.class);
                        intent.putExtra("NextAuth.Cert", true);
                        startActivity(intent);
                        break;
                    }

                    new CertManageDialog(this, null, true).show();
                    break;
                case 1:
                    dismissProgress();

                    if (!DisplayUtils.isTablet(this)) {
                        startActivity(new Intent(this, NextPassAuthActivity.class));
                        break;
                    }

                    new NextPassAuthDialog(this, this).show();
                    break;
                case 2:
                    if (userType != 2) {
                        if (userType == 0) {
                            EmmErrorLog.report(6902, "anonymous-user auth failed");
                        } else {
                            EmmErrorLog.report(6904, "public-user auth failed");
                        }

                        showErrorDialog(0, UiStrings.text.authFailedTitle, UiStrings.text.secondAuthNotAllowed);
                        return false;
                    }

                    secondAuthType = 2;
                    // The dialog starts with the server's reget timeout. The tip says the previous
                    // code is still valid, or names the phone the SMS went to.
                    smsAuthDialog = new SmsAuthDialog(this, vpnSession.getSmsCountdown());
                    currentAuthDialog = smsAuthDialog;
                    smsAuthDialog.setSmsAuthListener(this);

                    if (vpnSession.getSmsIsStillValid()) {
                        smsAuthDialog.getSmsAuthView().setTips(UiStrings.text.smsStillValid);
                    } else {
                        String tips = String.format(UiStrings.text.smsSentFormat, vpnSession.getSmsPhoneNumber());
                        smsAuthDialog.getSmsAuthView().setTips(tips);
                    }

                    dismissProgress();
                    smsAuthDialog.show();
                    break;
                case 4:
                    dismissProgress();
                    checkPhoneStatePermission();
                    break;
                case 6:
                    secondAuthType = 6;
                    challengeDialog = new TipsDialog(this, UiStrings.text.challengePrefix + vpnSession.getChallengeMsg());
                    currentAuthDialog = challengeDialog;
                    challengeDialog.setAuthEventListener(this);

                    // User types other than 2 get a cancel caption, and onCodeCancelled exits
                    // the process for them.
                    if (userType != 2) {
                        challengeDialog.getAuthView().setCancelCaption(UiStrings.text.cancel);
                    }

                    dismissProgress();
                    challengeDialog.show();
                    break;
                case 7:
                    secondAuthType = 7;
                    tokenDialog = new BaseAuthDialog(this);
                    currentAuthDialog = tokenDialog;
                    tokenDialog.setAuthEventListener(this);

                    if (userType != 2) {
                        tokenDialog.getAuthView().setCancelCaption(UiStrings.text.cancel);
                    }

                    dismissProgress();
                    tokenDialog.show();
                    break;
                default:
                    Log.info("EasyappUtil", "Ssl vpn second auth not support.");
                    showErrorDialog(0, UiStrings.text.authFailedTitle, UiStrings.text.secondAuthUnsupported);
                    break;
            }
        }

        return false;
    }

    @Override
    public boolean onLogoutFinished(AuthManager authStarter) {
        // Both logout callbacks clear the same login state and return true.
        onLogoutClearInfo();
        return true;
    }

    @Override
    public boolean onSessionClosed(AuthManager authStarter) {
        onLogoutClearInfo();
        return true;
    }

    // ==========================================================================
    // Device ID management
    // ==========================================================================

    final void checkPhoneStatePermission() {
        if (hasPermission("android.permission.READ_PHONE_STATE")) {
            DeviceIDManger.getInstance().loadPhoneDeviceId(this, DeviceIdStorageManager.getInstance());
            showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingIn);
            doVpnLogin(4);
            return;
        }

        List perms = new ArrayList(1);
        perms.add("android.permission.READ_PHONE_STATE");
        requestPermissionsWithCallback(UiStrings.text.phoneStateRationale, perms, new EasyappStateCallback(this));
    }

    /**
     * Same API 23 rule as filterUngrantedPermissions: below it, or when targeting below it, every
     * permission counts as held.
     */
    @TargetApi(23)
    private boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        if (getApplicationInfo().targetSdkVersion < 23) {
            return true;
        }

        return checkSelfPermission(permission) == 0;
    }

    // ==========================================================================
    // VPN login dispatch
    // ==========================================================================

    void doVpnLogin(int authType) {
        // Records the type in lastAuthType before sending, so retries and error dialogs read the
        // current attempt. Every attempt carries the login-option, VPN-enabled and client-info
        // params. Each type adds its own fields from instance state, which must be filled before
        // the call. An unknown type sends nothing. The boolean only says whether the login call
        // was made.
        Log.info("EasyappUtil", "doVpnLogin authType " + authType);
        lastAuthType = authType;
        vpnSession.setLoginParam(AuthKeys.LOGIN_OPTION_FLAG, "false");
        vpnSession.setLoginParam(AuthKeys.VPN_ENABLED_FLAG, String.valueOf(settings.vpnEnabled));
        vpnSession.setLoginParam(AuthKeys.CLIENT_INFO, authManager.getClientInfo());
        boolean success = false;

        switch (authType) {
            case 0:
                vpnSession.setLoginParam(AuthKeys.CERT_PATH, certPath);
                vpnSession.setLoginParam(AuthKeys.CERT_PASSWORD, certPassword);
                success = vpnSession.vpnLogin(0);
                break;
            case 1:
                vpnSession.setLoginParam(AuthKeys.USER_NAME, userName);
                vpnSession.setLoginParam(AuthKeys.PASSWORD, password);
                vpnSession.setLoginParam("NamePasswordAuth.svpn_rand_code", randCode);
                success = vpnSession.vpnLogin(1);
                break;
            case 2:
                vpnSession.setLoginParam(AuthKeys.SMS_CODE, smsCode);
                success = vpnSession.vpnLogin(2);
                break;
            case 4:
                success = vpnSession.vpnLogin(4);
                break;
            case 6:
                vpnSession.setLoginParam(AuthKeys.CHALLENGE_ANSWER, challengeAnswer);
                success = vpnSession.vpnLogin(6);
                break;
            case 7:
                vpnSession.setLoginParam(AuthKeys.TOKEN_CODE, tokenCode);
                success = vpnSession.vpnLogin(7);
                break;
            case 19:
                // Type 19 asks the server to log out the previous session only when neither the
                // lock nor session sharing keeps it.
                if (!isLockEnabled() && !settings.shareSession) {
                    Log.info("EasyappUtil", "logout last session");
                    vpnSession.setLoginParam("Auth.LogoutSession", "1");
                }

                success = vpnSession.vpnLogin(19);
                break;
            default:
                Log.warn("EasyappUtil", "default authType " + authType);
                break;
        }

        if (success) {
            Log.info("EasyappUtil", "success to call login method");
        } else {
            Log.info("EasyappUtil", "fail to call login method");
        }
    }

    /**
     * User types 0 and 1 never see the form; they log in at once with the name and password copied
     * from settings. Type 2 wires the form listeners, hides progress and shows the form.
     */
    private void setLoginFormVisible() {
        if (1 != userType && userType != 0) {
            authView.setOnLoginLongClickListener(this);
            authView.setOnLoginListener(this);
            dismissProgress();
            authView.showLogin();
        } else {
            doVpnLogin(1);
        }
    }

    /**
     * Must run before setLoginFormVisible, whose types 0 and 1 send these stored credentials
     * directly.
     */
    private void loadSettings() {
        userType = settings.userType;
        userName = settings.userName;
        password = settings.password;
    }

    // ==========================================================================
    // Service startup
    // ==========================================================================

    private void startKeepAliveServices() {
        // Calls LockLauncher.launch when either lock applies and SSO recording is off. Mode 0
        // turns network forwarding on and starts the session manager for VPN. Other modes turn
        // forwarding off and tell aWork login is done.
        if (!ssoRecordEnable && (isLockEnabled() || isLockEnabledWithAWork())) {
            LockLauncher.startLockScreenWithoutCheck();
        }

        if (authState.getLoginType() == 0) {
            GarsadexAuthForward.nSetNetworkForwardEnabled(true);

            if (settings.vpnEnabled) {
                SessionManager.getInstance().startSessionMonitor();
            }
        } else {
            GarsadexAuthForward.nSetNetworkForwardEnabled(false);
            aWorkManager.notifyLoginState();
        }

        // The watcher is filled and started only once. The media provider is watched when photo or
        // media protection is on, and the downloads provider when secure download is enabled, each
        // except from within its own package.
        SafeComponentWatcher watcher = activityLockManager.getHelper(getApplicationContext());

        if (!watcher.isStarted()) {
            if ((settings.photoProtectEnabled || settings.mediaProtectEnabled) && !"com.garsadex.emm.media".equals(getPackageName())) {
                watcher.register(new ComponentItem("com.garsadex.emm.media", MediaProviderUris.VERSION_URI,
                        "com.garsadex.emm.media.action.ACTION_KEEP_ALIVE",
                        "com.garsadex.emm.media.action.ACTION_MEDIA_PROVIDER_STARTED"));
            }

            if (SecureDownloadManager.getInstance().isNetworkIsolationEnabled() && !"com.garsadex.providers.downloads".equals(getPackageName())) {
                watcher.register(new DownloadsProviderItem("com.garsadex.providers.downloads", DownloadProviderUris.GARSADEX_DOWNLOADS_VERSION_URI,
                        "com.garsadex.emm.downloads.action.ACTION_KEEP_ALIVE",
                        "com.garsadex.emm.downloads.action.ACTION_DOWNLOAD_PROVIDER_STARTED"));
            }

            watcher.start();
        }
    }

    // ==========================================================================
    // Launch user activity (exit point)
    // ==========================================================================

    private void enterUserActivity() {
        if (waitForDataMigration()) {
            return;
        }

        if (AuthConfigManager.getInstance().isLoginForbidden(lastAuthType)) {
            startUserAuthRetry();
            return;
        }

        boolean webViewSsoEnabled = SafeConfigManager.getInstance().getConfig().webViewSsoEnabled;

        if (webViewSsoEnabled) {
            SsoMonitor ssoMonitor = SsoMonitor.getInstance();
            boolean isLoginWithAWork = authState.getLoginType() == 1;

            if (ssoRecordEnable || isLoginWithAWork || ssoMonitor.hasReadyItem()) {
                Log.info("EasyappUtil", "installWebViewHook.....s mSSORecordEnable=%s, isLoginWithAWork=%s", Boolean.valueOf(ssoRecordEnable), Boolean.valueOf(isLoginWithAWork));
                WebViewSSOMonitor.getInstance().install();
                Log.info("EasyappUtil", "installWebViewHook.....e");
            }
        }

        Log.info("EasyappUtil", "enterUserActivity..webViewSsoEnabled=" + webViewSsoEnabled);
        startKeepAliveServices();

        if (showReason == 0) {
            launchUserActivity();
        } else {
            finish();
        }
    }

    /**
     * Returns true whenever the caller must stop, and false when no Android 11 conversion is
     * pending. A false result from waitingMigratingIfNeed ends the process. Otherwise a loading
     * view shows migrationProgress as a percentage, a timer ticks every 1000 ms from now, and a
     * background thread runs the migration task holding that timer.
     */
    private boolean waitForDataMigration() {
        if (!CryptoFilesManager.getInstance().isNeedConversionDataOnAndroid11(this)) {
            return false;
        }

        if (!CryptoFilesManager.getInstance().waitingMigratingIfNeed(false)) {
            Log.info("EasyappUtil", "migrating android 11 data error!");
            System.exit(0);
            return true;
        }

        showLoadingView(String.format(UiStrings.text.migratingFormat, String.valueOf(migrationProgress) + "%"));
        Timer timer = new Timer();
        timer.schedule(new ProgressTimerTask(this), 0L, 1000L);
        new Thread(new DelayedMigrationTask(this, timer)).start();
        return true;
    }

    /**
     * Shows the login form only if the auth view exists, then logs the VPN session out.
     */
    private void startUserAuthRetry() {
        if (authView != null) {
            setLoginFormVisible();
        }

        vpnSession.vpnLogout();
        Log.info("EasyappUtil", "disallow login in");
    }

    /**
     * The default target is this class for third-party apps and SSOVerifyCodeActivity otherwise,
     * started in a new separate task. Third-party apps of type 1 or 2 instead reuse the hooked
     * target intent, or the intent that started this activity pointed at the configured target
     * component. The LaunchFromEasyApp extra marks the launch.
     */
    private void launchUserActivity() {
        new Intent();
        Intent launchIntent;

        if (safeConfigManager.isThirdPartyApp()) {
            launchIntent = new Intent(this, EasyappUtil.class);
        } else {
            launchIntent = new Intent(this, SSOVerifyCodeActivity.class);
        }

        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        if (safeConfigManager.isThirdPartyApp() && (safeConfigManager.getAppType() == 1 || safeConfigManager.getAppType() == 2)) {
            if (launchInfo.targetIntent != null) {
                launchIntent = launchInfo.targetIntent;

                if (launchInfo.hooked) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }
            } else {
                launchIntent = originalIntent;
                launchIntent.setComponent(this.safeConfigManager.getTargetComponent());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
        }

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launchIntent.putExtra("EasyApp.LaunchFromEasyApp", true);

        // Startup mode is switched off and, for hooked launches, the instrumentation proxy enabled
        // and the activity manager hook installed. All of this runs before startActivity, so the
        // hooks are in place for the new activity. The startup manager is released afterwards.
        HookedApplication.getInstance().setActivityHookEnabled(false);

        if (launchInfo.hooked) {
            InstrumentationProxy instrumentation = HookedApplication.getInstance().getActivityHook();
            instrumentation.setTokenCapture(true);
            ActivityManagerHook.getInstance().install(instrumentation);
        }

        startupManager.resetLaunchInfo();
        // URI grant flags are read from the final intent, after every flag above has been added.
        int intentFlags = launchIntent.getFlags();

        boolean containsUriPermission;
        if ((intentFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 && (intentFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
            containsUriPermission = false;
        } else {
            containsUriPermission = true;
        }

        // Activities granted URI permissions must be created before this one finishes
        if (containsUriPermission) {
            // In that case onAuthActivityCreated finishes this activity once the activity lock
            // reports the user activity. Otherwise it finishes straight after launch, with the
            // transition animation turned off.
            Log.info("EasyappUtil", "containsUriPermission=true, not finish until user activity created");
            activityLock.setTaskListener(this);
        }

        startActivity(launchIntent);
        overridePendingTransition(0, 0);

        if (!containsUriPermission) {
            Log.info("EasyappUtil", "containsUriPermission=false, finish now");
            finish();
        }
    }

    @Override
    public void onAuthActivityCreated(Activity activity) {
        Log.info("EasyappUtil", "onUserActivityCreated, finish");
        activityLock.setTaskListener(null);
        finish();
    }

    // ==========================================================================
    // Auth result callbacks
    // ==========================================================================

    @Override
    public void onResult(boolean success) {
        if (success) {
            ssoAuthPassed = true;
            SsoMonitor.getInstance().setRunMode(2);
            enterUserActivity();
        } else {
            ssoAuthPassed = false;
            setSsoRecordEnabled(false);
            showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingOut);
            vpnSession.vpnLogout();
        }
    }

    /**
     * The session is saved first. Explicit logins (not type 19) save the credentials when
     * savePassword is set and clear them otherwise. With SSO recording, entry waits for the
     * verify-code dialog, unless config forbids recording, which sends the user back to login.
     */
    private void onAuthPassed() {
        vpnSession.markLoggedIn();

        if (lastAuthType != 19) {
            if (savePassword) {
                PasswordStorage.save(this, rememberUser, userName, password);
            } else {
                PasswordStorage.clear(this);
            }
        }

        if (ssoRecordEnable) {
            if (!AuthConfigManager.getInstance().isSsoRecordAllowed()) {
                setSsoRecordEnabled(false);
                startUserAuthRetry();
                return;
            }

            dismissProgress();
            new VerifyCodeDialog(this, this).show();
            return;
        }

        dismissProgress();
        ToastQueue.getInstance().show(this, UiStrings.text.authSuccess, 2000L);
        Log.info("EasyappUtil", "PatternLockEnabled = " + isLockEnabled() + ", Reason = " + showReason);

        // With the lock enabled, a missing lock password opens LockActivity to record one (request
        // code 4, auth type 1). Otherwise the failure counter and frozen time are zeroed and the
        // hidden time set to now.
        if (isLockEnabled()) {
            appLock.loadConfig();

            if (needRecordLockPassword()) {
                Intent lockIntent = new Intent(this, LockActivity.class);
                lockIntent.putExtra("EasyApp.Lock.AuthType", 1);
                startActivityForResult(lockIntent, 4);
                return;
            }

            appLock.put("AuthFailedTimes", "0");
            appLock.put("LastAppHiddenTime", Long.toString(System.currentTimeMillis()));
            appLock.put("LastFrozenTime", "0");
            appLock.saveConfig();
        }

        if (userType == 0) {
            EmmErrorLog.report(6901, "anonymous-user auth passed");
        } else if (userType == 1) {
            EmmErrorLog.report(6903, "public-user auth passed");
        }

        EmmErrorLog.report(6928, "all auth passed");
        enterUserActivity();
    }

    /**
     * Clears login state after logout. The success toast is skipped only when the inject time has
     * expired and MAM is off.
     */
    private void onLogoutClearInfo() {
        Log.info("EasyappUtil", "onLogoutSucess  clearLoginInfo==================");
        dismissProgress();
        vpnSession.markLoggedOut();
        vpnSession.clearAuthInfo();

        if (!isInjectTimeExpired() || vpnSession.getMamEnabled() == 1) {
            ToastQueue.getInstance().show(this, UiStrings.text.logoutSuccess, 2000L);
        }
    }

    // ==========================================================================
    // Dialogs & error display
    // ==========================================================================

    void showErrorDialog(int dialogType, String title, String message) {
        // Maps the caller's type to an alert type. For type 1, a type-2 user after a login attempt
        // gets 5 and everyone else 6. For other types the same condition gives 0, else 1. For
        // example, an anonymous user (0) with type 0 gets alert 1. All alerts use lineCallback.
        dismissProgress();
        int alertType = 1;

        if (1 == dialogType) {
            alertType = userType != 0 && 1 != userType && lastAuthType != -1 ? 5 : 6;
        } else if (userType != 0 && 1 != userType && lastAuthType != -1) {
            alertType = 0;
        }

        showAlert(alertType, title, message, lineCallback);
    }

    private void showAuthMessage(String message) {
        dismissProgress();
        showPasswordError(message);
    }

    @Override
    public void onBackPressed() {
        // Back exits the whole process on an entry launch; when shown over the app, back does
        // nothing.
        if (showReason == 0) {
            System.exit(0);
        }
    }

    @Override
    public void onLogin(String username, String password, boolean rememberPassword, boolean autoLogin, boolean lockEnabled) {
        if (lockEnabled) {
            vpnSession.markLoggedOut();
        }

        showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingIn);
        userName = username;
        this.password = password;
        savePassword = rememberPassword;
        rememberUser = autoLogin;
        authManager.setPassword(this.password);
        authManager.setUserName(userName);

        if (needRandCode) {
            showRandCodeInput();
            return;
        }

        if (TextUtils.isEmpty(vpnAddr)) {
            lineRetry = true;
            lastAuthType = 1;
            startLineSelection(settings.vpnAddress);
        } else {
            doVpnLogin(1);
        }
    }

    @Override
    public void onCertLogin() {
        vpnSession.markLoggedOut();
        rememberUser = false;
        savePassword = false;
        showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingIn);

        if (TextUtils.isEmpty(vpnAddr)) {
            lineRetry = true;
            lastAuthType = 0;
            startLineSelection(settings.vpnAddress);
        } else {
            doVpnLogin(0);
        }
    }

    @Override
    public void onChooseCert() {
        // Small screens pick a certificate in CertManageActivity with request code 1; large
        // screens use a dialog that reports through onLoginParams.
        if (!DisplayUtils.isTablet(this)) {
            startActivityForResult(new Intent(this, CertManageActivity.class), 1);
        } else {
            new CertManageDialog(this, this, false).show();
        }
    }

    @Override
    public void onLoginParams(String path, String password) {
        certPath = path;
        certPassword = password;
        authView.setCertName(certPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 certificate choice, 2 random code followed by password login, 3 startup
        // lock, 4 new lock password; -1 is RESULT_OK. For code 3 only a cancel result (0) counts
        // as cancelled. Any other result, including the direct call from showStartupLockAuth with
        // a null intent, counts as passed.
        switch (requestCode) {
            case 1:
                if (resultCode == -1) {
                    certPath = data.getExtras().getString("pathname");
                    certPassword = data.getExtras().getString("password");
                    authView.setCertName(certPath);
                }
                break;
            case 2:
                if (resultCode == -1) {
                    randCode = data.getExtras().getString("randcode");
                    showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingIn);
                    doVpnLogin(1);
                }
                break;
            case 3:
                if (resultCode == 0) {
                    startupLockCanceled();
                    break;
                }
                startupLockPassed();
                break;
            case 4:
                if (resultCode == -1) {
                    savePasswordToLock(data.getStringExtra("EasyApp.Lock.AuthPassword"));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The code returns through request code 2 on small screens or onInput on large ones; both
     * paths resend password login.
     */
    private void showRandCodeInput() {
        dismissProgress();

        if (!DisplayUtils.isTablet(this)) {
            startActivityForResult(new Intent(this, RandCodeActivity.class), 2);
        } else {
            new RandCodeDialog(this, this).show();
        }
    }

    @Override
    public void onInput(String randCode) {
        this.randCode = randCode;
        showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingIn);
        doVpnLogin(1);
    }

    // ==========================================================================
    // SelectLineCallback implementations
    // ==========================================================================

    @Override
    public void onSelectLineSuccess(LineSelectResult lineSelectResult) {
        // Takes host and port from the returned URL. A URL with no explicit port reports -1, so
        // 443 is used. A malformed URL only logs and leaves the previous values.
        Log.info("EasyappUtil", "LineSelect Select Line Success");

        try {
            URL url = new URL(lineSelectResult.selectUrl);
            vpnAddr = url.getHost();
            vpnPort = url.getPort();

            if (vpnPort < 0) {
                vpnPort = 443;
            }
        } catch (Exception e) {
            Log.error("EasyappUtil", "selected url is illegal", e);
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable();

        // The line is accepted only with a host, a non-negative port and an available network.
        // Handler message 1 continues; otherwise the line is cleared and message 2 sent.
        if (!TextUtils.isEmpty(vpnAddr) && vpnPort >= 0 && isConnected) {
            lineSelectHandler.sendEmptyMessage(1);
        } else {
            vpnAddr = null;
            vpnPort = -1;
            lineSelectHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onSelectLineFailed(int reason) {
        Log.error("EasyappUtil", "LineSelect Select Line failed:" + reason);
        lineSelectHandler.sendEmptyMessage(2);
    }

    /**
     * Counts as expired when no inject time is set, when it cannot be parsed, when it lies in the
     * future, or when 30 or more whole days have passed. Days are truncated, so 29 days and 23
     * hours still counts as valid.
     */
    public boolean isInjectTimeExpired() {
        try {
            String targetDateStr = safeConfigManager.getInjectTime();
            Log.debug("EasyappUtil", "inject time -->" + targetDateStr);

            if (targetDateStr == null) {
                return true;
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date targetDate = format.parse(targetDateStr);
            long timeDiff = new Date().getTime() - targetDate.getTime();

            if (timeDiff < 0L) {
                return true;
            }

            long diffInDays = timeDiff / 86400000L;
            Log.debug("EasyappUtil", "up to date =============" + diffInDays);
            return diffInDays >= 30L;
        } catch (Exception e) {
            return true;
        }
    }

    // ==========================================================================
    // SMS / Challenge callbacks
    // ==========================================================================

    @Override
    public void onSmsCodeRequested(SmsAuthView smsAuthView) {
        // The SMS view's cancel path here requests a new code: the input is cleared, the dialog
        // hidden behind progress, and a reget is sent.
        smsAuthView.clearInput();
        smsAuthDialog.hide();
        showProgress(UiStrings.text.progressTitle, UiStrings.text.requestingSms);
        vpnSession.regetSmsCode();
    }

    @Override
    public boolean onSmsStatus(int status) {
        // The messages array is indexed by status. Statuses 0 and 2 keep the dialog: 0 updates the
        // tip with the phone and restarts the reget timer, and 2 enables reget. Statuses 1, 3, 4
        // and unknown ones show an alert. The dialog is then dismissed, dropped and the login
        // reset.
        dismissProgress();
        String[] messages = new String[] { UiStrings.text.smsResentFormat, UiStrings.text.smsCode1Error, UiStrings.text.smsRegetTip, UiStrings.text.smsCode3Error, UiStrings.text.smsCode4Error };
        boolean dismissDialog = true;
        SmsAuthView smsView = smsAuthDialog.getSmsAuthView();

        switch (status) {
            case 0:
                smsView.setTips(String.format(messages[status], vpnSession.getSmsPhoneNumber()));
                smsView.setRegetTimeout(vpnSession.getSmsCountdown());
                dismissDialog = false;
                break;
            case 1:
            case 3:
            case 4:
                showAlert(0, UiStrings.text.smsTitle, messages[status], null);
                break;
            case 2:
                smsView.setTips(messages[status]);
                smsView.setRegetEnabled(true);
                dismissDialog = false;
                break;
            default:
                showAlert(0, UiStrings.text.smsTitle, UiStrings.text.smsUnknownError, null);
                break;
        }

        if (!dismissDialog) {
            smsAuthDialog.show();
        } else {
            smsAuthDialog.dismiss();
            smsAuthDialog = null;
            vpnSession.markLoggedOut();
        }

        return false;
    }

    @Override
    public void onCodeCancelled(AuthDlgView challengeView) {
        // Serves all three code dialogs through currentAuthDialog; for user types other than 2,
        // cancelling exits the process.
        challengeView.clearInput();
        currentAuthDialog.dismiss();

        if (userType != 2) {
            System.exit(0);
        }
    }

    @Override
    public void onCodeSubmitted(AuthDlgView challengeView) {
        // Routes the code by secondAuthType to the matching field and auth type. Only the SMS path
        // rejects blank input; token and challenge codes are sent as entered.
        String code = challengeView.getInputText();

        if (secondAuthType == 2) {
            if (code == null || code.trim().length() == 0) {
                showAlert(0, UiStrings.text.smsTitle, UiStrings.text.codeEmpty, null);
                return;
            }

            smsCode = code;
            challengeView.clearInput();
            smsAuthDialog.hide();
            showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingIn);
            doVpnLogin(2);
        } else if (secondAuthType == 7) {
            tokenCode = code;
            challengeView.clearInput();
            tokenDialog.hide();
            showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingIn);
            doVpnLogin(7);
        } else if (secondAuthType == 6) {
            challengeAnswer = code;
            challengeView.clearInput();
            challengeDialog.hide();
            showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingIn);
            doVpnLogin(6);
        }
    }

    // ==========================================================================
    // Error dialogs
    // ==========================================================================

    private void showSmsError(String message) {
        // A message containing lower-cased sms, or the fixed second marker text, keeps the SMS
        // state and uses ShowSmsDialogAction (shows the SMS dialog again) for the button. Other messages reset login and drop the
        // SMS dialog before a plain alert.
        if (message.toLowerCase().contains("sms") || message.contains("\u77ed\u4fe1")) {
            showAlert(0, UiStrings.text.authFailedTitle, message, new ShowSmsDialogAction(this));
        } else {
            vpnSession.markLoggedOut();
            if (smsAuthDialog != null) smsAuthDialog.dismiss();
            smsAuthDialog = null;
            showAlert(0, UiStrings.text.authFailedTitle, message, null);
        }
    }

    private void showFrozenError(String message) {
        showAlert(0, UiStrings.text.authFailedTitle, message, new ShowChallengeDialogAction(this));
    }

    private void showRetryError(String message) {
        showAlert(0, UiStrings.text.authFailedTitle, message, new ShowTokenDialogAction(this));
    }

    private void showErrorMessage(int errorCode, String message) {
        showAlert(0, UiStrings.text.authFailedTitle, message, null);
    }

    // ==========================================================================
    // Lock & aWork helpers
    // ==========================================================================

    private void showStartupLockAuth() {
        // When no unlock is needed, the passed path runs directly through onActivityResult with
        // code 3 and RESULT_OK. Otherwise LockActivity opens with startup-auth extras, reusing an
        // instance already at the top.
        if (!appLock.isLockTimeout()) {
            onActivityResult(3, -1, null);
            return;
        }

        Intent lockIntent = new Intent(this, LockActivity.class);
        lockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        lockIntent.putExtra("EasyApp.Lock.AuthType", 0);
        lockIntent.putExtra("EasyApp.Lock.StartupAuth", true);
        startActivityForResult(lockIntent, 3);
    }

    private void startupLockCanceled() {
        // A cancelled startup unlock falls back to password login: the form for VPN setups, the
        // full auth flow otherwise.
        Log.info("EasyappUtil", "startupLockAuthCanceled");

        if (settings.vpnEnabled) {
            setLoginFormVisible();
        } else {
            startVpnAuthFlow();
        }
    }

    private void startupLockPassed() {
        // Without VPN and with no device authorization pending it enters directly. Otherwise the
        // VPN is initialized, and progress is shown only when init succeeds, since a failure
        // already shows an error dialog.
        Log.info("EasyappUtil", "startupLockAuthPassed");

        if (!settings.vpnEnabled && !needDeviceAuthorization()) {
            enterUserActivity();
        } else if (initVpnAddress()) {
            showProgress(UiStrings.text.progressTitle, UiStrings.text.loggingIn);
        }
    }

    /**
     * Stores the password recorded by LockActivity, resets the failure count and enters.
     */
    private void savePasswordToLock(String password) {
        appLock.put("LockPassword", password);
        appLock.put("AuthFailedTimes", "0");
        appLock.saveConfig();
        enterUserActivity();
    }

    // ==========================================================================
    // aWork dialog
    // ==========================================================================

    private void showAWorkDialog() {
        // Switches to the alert view, then asks to install or update aWork, choosing the message
        // by whether it is installed. Below API 16 a platform AlertDialog is used; otherwise
        // DialogBuilder with a warning-coloured negative button.
        showAlertDialogView();
        String appName = aWorkManager.getAworkName();
        String message;

        if (aWorkManager.isInstalled()) {
            message = UiStrings.text.aworkUpdateMessage;
        } else {
            message = String.format(UiStrings.text.aworkInstallFormat, appName);
        }

        if (Build.VERSION.SDK_INT < 16) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false).setTitle(UiStrings.text.aworkDialogTitle).setMessage(message).setNegativeButton(UiStrings.text.negativeButton, new DismissAndExitListener(this))
                    .setPositiveButton(UiStrings.text.positiveButton, new DismissAndUninstallListener(this));
            builder.create().show();
        } else {
            DialogBuilder builder2 = new DialogBuilder(this);
            builder2.setTitle(UiStrings.text.aworkTitle);
            builder2.setMessage(message);
            builder2.setPositiveButton(UiStrings.text.positiveButton, new DismissAndUninstallListener(this));
            builder2.setNegativeButton(UiStrings.text.negativeButton, new DismissAndExitListener(this), ThemeColors.warning);
            builder2.create().show();
        }
    }

    // ==========================================================================
    // App kill & restart
    // ==========================================================================

    public void uninstallApp() {
        // Opens the system uninstall screen for this package; a failure to start it is ignored.
        Uri uri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent("android.intent.action.DELETE");
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Stops the activity lock when present before ending the process.
     */
    final void exitApp() {
        if (activityLock != null) {
            activityLock.stop();
        }

        System.exit(0);
    }

    /**
     * Queues a fresh launcher start of this activity in a cleared task, then kills the app's other
     * processes and itself. A failed start is only logged, and the processes are still killed.
     */
    final void killAndRestart() {
        Intent restartIntent = new Intent("android.intent.action.MAIN");
        restartIntent.addCategory("android.intent.category.LAUNCHER");
        restartIntent.setClass(this, EasyappUtil.class);
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        try {
            startActivity(restartIntent);
        } catch (Exception e) {
            Log.error("EasyappUtil", "killAndRestart EasyappUtil Activity failed!", e);
        }

        killOtherProcesses();
    }

    /**
     * Kills every running process with the same uid but a different pid, then this process;
     * System.exit follows the final killProcess.
     */
    private void killOtherProcesses() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            Log.info("EasyappUtil", "process pid:" + processInfo.pid + " mypid:" + android.os.Process.myPid());
            Log.info("EasyappUtil", "process uid:" + processInfo.uid + " myuid:" + android.os.Process.myUid());

            if (processInfo.pid != android.os.Process.myPid() && processInfo.uid == android.os.Process.myUid()) {
                Log.info("EasyappUtil", "killProcess:" + processInfo.pid);
                android.os.Process.killProcess(processInfo.pid);
            }
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
