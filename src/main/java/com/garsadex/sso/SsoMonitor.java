/*
 * Watches the app's activities and, depending on the run mode, either records login screens for a
 * server or replays stored SSO values into them. The singleton is wired up by init, which
 * registers lifecycle, memory and foreground listeners and shares one ViewHierarchy and one
 * main-looper SSOHandler between both flows. In record mode a scheduled pool polls the server, and
 * server commands trigger tryCapture, which builds a screenshot plus a control JSON and uploads it
 * on the pool. Failures open a verify-code or reconnect panel whose answers come back through
 * onResult and onReconnectResult. In login mode setSsoInfo supplies SsoItems, triggerLogin picks
 * the one whose name equals the current page id, and runLogin steps through its controls through
 * handler message 4. Values the user types are cached in CustomValue and restored into controls
 * when login mode opens again.
 */
package com.garsadex.sso;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.garsadex.activity.BaseAuthActivity;
import com.garsadex.activity.EasyappUtilNonTransparent;
import com.garsadex.activitylock.ForegroundListener;
import com.garsadex.activitylock.ForegroundTracker;
import com.garsadex.auth.AuthManager;
import com.garsadex.awork.AworkManager;
import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.VpnAuthenticator;
import com.garsadex.ssl.vpn.common.AppPackageChecks;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.sso.chromium.CaptureMode;
import com.garsadex.sso.chromium.CaptureResult;
import com.garsadex.sso.chromium.ChromiumTabManager;
import com.garsadex.sso.chromium.TabCallback;
import com.garsadex.sso.web.WebElement;
import com.garsadex.sso.web.WebPage;
import com.garsadex.sso.web.WebUtils;
import com.garsadex.sso.web.WebViewSSOMonitor;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SSO 监视器，负责监控界面变化并自动填充已经存储的账号、密码
 */
public class SsoMonitor implements SsoStateListener, TabCallback, ReconnectCallback,
        ResultCallback, SsoInfoListener {

    /**
     * Hidden window-manager class picked in the static block and read by reflection in
     * getWindowViews. It stays null after a SecurityException; getWindowViews then hits a
     * NullPointerException inside its catch-all and returns null.
     */
    private static Class windowManagerClass;

    static {
        String className;
        // From Android 4.2 the global window list lives in WindowManagerGlobal, while older
        // releases keep it in WindowManagerImpl, so the class name depends on the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            className = "android.view.WindowManagerGlobal";
        } else {
            className = "android.view.WindowManagerImpl";
        }

        try {
            windowManagerClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class fails class initialization outright, so the first getInstance call
            // would throw as well.
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards init so the lifecycle, memory and foreground listeners are registered only once per
     * process.
     */
    private boolean initialized = false;
    private Application application;
    // 0: 关闭, 1: 登录, 2: 录制
    int runMode = 0;
    /**
     * Flat SsoItem list built by flattenItems and set back to null when login mode closes. Code
     * that iterates it is reached only in login mode or after a null check.
     */
    private ArrayList ssoItems;
    /**
     * True only between startRecording and stopRecording; onServerCommand and onDelayedCapture
     * drop their work while it is false.
     */
    private boolean recording = false;
    /**
     * Weak so a finished activity can still be collected. Every use calls get() and treats null as
     * having no foreground activity.
     */
    WeakReference foregroundActivityRef;
    /**
     * Set by startLogin; cancelLogin removes queued message 4 only while this is true.
     */
    private boolean loginPending = false;
    /**
     * Created anew for each recording session and torn down with shutdownNow.
     * captureCurrentActivity also hands its upload to this pool.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Counts handleFailure calls since the last resetState; the fourth non-fatal failure ends
     * recording.
     */
    private int retryCount = 0;
    /**
     * 1 after a sub-code 2 failure, 2 after the retry limit; cleared together with failMessage by
     * resetState.
     */
    int loginResult = 0;
    String failMessage = null;
    VerifyCodeDialog recordPanel;
    private ReconnectDialog secondaryPanel;
    /**
     * While true, applyRunMode reports mode 2 to the capture helper whatever runMode is, and
     * setSsoInfo ignores incoming info.
     */
    boolean requestRecording  = false;
    /**
     * Set when onResult restarts recording with saveAccount true; completeRecording passes it to
     * startAwork as 1 or 0 and then clears it.
     */
    boolean bringToFront = false;
    private ProgressDialog progressDialog;
    /**
     * Milliseconds each HierarchyMonitor is given; once it times out, capture goes ahead without
     * web page data.
     */
    private int captureTimeout = 5000;

    private final ForegroundListener activityLockListener = new SsoActivityLockListener(this);
    private final ComponentCallbacks2 componentCallbacks = new SsoMemoryCallbacks(this);
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleMonitor(this);


    /**
     * Bound to the main looper, so every message posted here is handled on the UI thread whichever
     * thread posts it.
     */
    SSOHandler handler = new SSOHandler(Looper.getMainLooper(), this);

    /**
     * Shared by capture (options, scale, offset, JSON building) and by login (findView), so
     * capture settings persist between calls.
     */
    private ViewHierarchy viewHierarchy = new ViewHierarchy();
    private final WebViewSSOMonitor webCapture = WebViewSSOMonitor.getInstance();
    final ChromiumTabManager hierarchyCapture = ChromiumTabManager.getInstance();
    private final ActionPerformer defaultCapture = new NativeActionPerformer();
    /**
     * Fixed at construction: 2 when AppPackageChecks.isSpecialMode holds, otherwise 1 if the
     * WebView monitor is enabled, else 0. It selects the helper that handles web content in
     * capture, login and page ids.
     */
    final int captureMode;

    SsoMonitor(){
        if (AppPackageChecks.isSpecialMode()) {
            captureMode = 2;
        } else if (webCapture.isEnabled()) {
            captureMode = 1;
        } else {
            captureMode = 0;
        }
    }

    public static SsoMonitor getInstance(){
        // init(Application) must still be called before the monitor receives any activity events.
        return SsoMonitorHolder.instance;
    }

    /**
     * 初始化
     */
    public void init(Application application) {
        if (initialized) {
            return;
        }

        Log.info("SSOMonitor", String.format("init monitor, pid:%d, tid:%d",
                android.os.Process.myPid(), android.os.Process.myTid()));
        this.application = application;
        foregroundActivityRef = new WeakReference(null);

        // Mode 1 keeps the native tree and encodes web element ids; mode 2 skips the native tree
        // and sends Chromium tab callbacks to the handler and this object; mode 0 keeps only the
        // native tree.
        ViewHierarchyOptions options = new ViewHierarchyOptions();
        switch (captureMode) {
            case 1:
                options.skipViewTree = false;
                options.encodeCodedId = true;
                break;
            case 2:
                options.skipViewTree = true;
                options.encodeCodedId = false;
                hierarchyCapture.setCallbacks(handler, this);
                break;
            default:
                options.skipViewTree = false;
                options.encodeCodedId = false;
                break;
        }
        viewHierarchy.setOptions(options);


        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        application.registerComponentCallbacks(componentCallbacks);

        ForegroundTracker.get().addListener(activityLockListener);

        AuthManager.getInstance().setListener(this);

        // Set last, after every listener has been registered.
        initialized = true;
    }

    /**
     * 设置是否请求录制
     */
    public void setRequestRecording(boolean enabled) {
        this.requestRecording = enabled;
        // Re-applied at once so the capture helper sees mode 2 even though runMode itself does not
        // change.
        applyRunMode();
    }

    public boolean isRequestRecording() {
        return requestRecording;
    }

    /**
     * 设置运行模式：录制、自动填充或者关闭
     */
    public void setRunMode(int newMode) {
        // Setting the same mode only pushes the mode and current items to the capture helper
        // again; nothing is closed or reopened.
        if (runMode == newMode) {
            applyRunMode();
            return;
        }

        Log.info("SSOMonitor", "switchRunMode:%d-->%d", runMode, newMode);

        // From record mode only a switch to off is accepted; for example 2 to 1 logs and returns,
        // leaving recording running.
        if (runMode == 2 && newMode != 0) {
            Log.info("SSOMonitor", "can't switch record mode to login mode");
            return;
        }

        int oldMode = runMode;

        // The old mode is closed before runMode changes and the new one opened after applyRunMode,
        // so the helper already knows the new mode and items when login starts.
        switch (oldMode) {
            case 1:
                switchLoginMode(false);
                break;
            case 2:
                switchRecordMode(false);
                break;
            default:
                break;
        }

        runMode = newMode;
        applyRunMode();

        switch (runMode) {
            case 1:
                switchLoginMode(true);
                break;
            case 2:
                switchRecordMode(true);
                break;
            default:
                break;
        }
    }

    private void switchRecordMode(boolean open) {
        // Both directions clear the retry count and failure info first.
        resetState();
        if (open) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void restoreCustomValues() {
        // Requires ssoItems to be non-null. For each item with finished controls it walks every
        // step and reloads the finished controls' values from CustomValue, keyed by the control's
        // toString. The cursor advances before the isFinished test so unfinished controls do not
        // stall the loop, and it is reset afterwards so login starts again at step 0.
        CustomValue cv = CustomValue.getInstance();
        Iterator iter = ssoItems.iterator();
        while (iter.hasNext()) {
            SsoItem loginItem = (SsoItem)iter.next();
            if (!loginItem.hasFinishedControl()) {
                continue;
            }

            loginItem.resetLoginStep();
            while (true) {
                SsoControl control = loginItem.getCurrentControl();
                if (control == null) {
                    break;
                }

                loginItem.incrementLoginStep();
                if (!control.isFinished()) {
                    continue;
                }

                control.setValue(cv.getValue(control.toString()));
            }

            loginItem.resetLoginStep();
        }
    }

    private void switchLoginMode(boolean open) {
        // Opening with a null item list falls through to the close branch, which clears the items,
        // cancels login and saves CustomValue. Opening with items loads cached values, restores
        // them into controls, clears every item's step and last login time, then tries to log in
        // on the current page.
        if (open && ssoItems != null) {
            CustomValue.getInstance().load(application.getApplicationContext());

            restoreCustomValues();

            refreshItems();

            triggerLogin(LoginAction.RESTART_LOGIN);

        } else {
            ssoItems = null;

            cancelLogin();

            CustomValue.getInstance().save();
        }
    }

    private void startRecording() {
        recording = true;

        resetState();

        // Two threads: the job runs at once, then with 1000 ms between the end of one run and the
        // start of the next. The same pool also runs SsoPostRunnable uploads.
        scheduler = Executors.newScheduledThreadPool(2);
        scheduler.scheduleWithFixedDelay(
                new SsoJobRunnable(this),
                0,
                1000,
                TimeUnit.MILLISECONDS
        );
    }

    private void stopRecording() {
        recording = false;

        if (scheduler != null) {
            // shutdownNow interrupts a running job and discards uploads that have not started yet.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private void startLogin(LoginStateChange state) {
        loginPending = true;

        Log.info("SSOMonitor", "startLogin, info=" + state);
        // Any queued message 4 is dropped first, so only the newest login state stays pending.
        handler.removeMessages(4);
        Message msg = handler.obtainMessage(4, state);
        msg.sendToTarget();
    }

    final void cancelLogin() {
        if (loginPending) {
            loginPending = false;
            handler.removeMessages(4);
        }
    }

    final void postRecordResult(){
        // Polls the server once and forwards the state to the handler as message 1 with the state
        // in arg1. For 4352 arg2 and obj carry the client's state and message text, and for 4098
        // arg2 carries the maximum length. These are the fields onServerCommand reads for those
        // two codes as sub-code, error text and maxSize.
        String recordUrl = SsoConfig.getValue("record_url");
        String randCode = SsoConfig.getValue("rand_code");
        final SsoClient netTask = new SsoClient(recordUrl, randCode);
        int state = netTask.pollIdle();

        final Message msg = handler.obtainMessage(1,
                state, 0, null);
        if (state == 4352) {
            msg.arg2 = netTask.getState();
            msg.obj = netTask.getMessage();
        } else if (state == 4098){
            msg.arg2 = netTask.getMaxLength();
        }
        handler.sendMessage(msg);
    }

    final void openRecordActivity() {
        // Turning the monitor off first stops recording or login before the VPN session is reset
        // and its auth info cleared.
        setRunMode(0);

        AuthManager.getInstance().getVpnSession().vpnReset();
        AuthManager.getInstance().getVpnSession().clearAuthInfo();
        Intent intent = new Intent(application.getApplicationContext(),
                EasyappUtilNonTransparent.class);

        intent.putExtra("EasyApp.ShowMeReason", 2);
        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required; SINGLE_TOP
        // reuses an instance already at the top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_FROM_BACKGROUND);
        application.startActivity(intent);
    }


    private void showProgress(Context context, String title, String message) {
        // An existing dialog is always dismissed first. The context is only null-checked; the new
        // dialog is attached to the current foreground activity and uses the locale's loading
        // strings.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (context != null) {
            progressDialog = ProgressDialog.show(
                    (Context) foregroundActivityRef.get(),
                    LocaleResources.StringResources.LOADING_TITLE,
                    LocaleResources.StringResources.LOADING_MESSAGE
            );
        }
    }

    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /*
    * 服务器下发命令
    */
    void onServerCommand(final Message srvState) {
        // Commands that arrive after stopRecording are ignored.
        if (!recording) {
            Log.warn("SSOMonitor", "sso record is disable now");
            return;
        }

        Log.debug("SSOMonitor", "onServerCommand .... msg=" + srvState);
        int cmd = srvState.arg1;
        // 4097 only clears retry state; 4352 counts a failure with arg2 as sub-code; 4098 clears
        // state and starts a fresh capture with arg2 as the largest allowed image side.
        if (cmd == 4097) {
            resetState();
        } else if (cmd == 4352) {
            handleFailure(srvState.arg2, (String)srvState.obj);
        } else if (cmd == 4098) {
            Log.debug("SSOMonitor", "SERVER_COMMAND_UI_INFO .... ");
            int maxSize = srvState.arg2;
            resetState();
            tryCapture(maxSize, true, null);
        }
    }


    void onDelayedCapture(Message msg) {
        // Continues a capture that tryCapture deferred: arg2 carries the size limit and obj the
        // HierarchyMonitor, and isLogin false tells tryCapture to check results rather than
        // request them again.
        if (!recording){
            Log.warn("SSOMonitor", "sso record is disable now");
            return;
        }

        Log.debug("SSOMonitor", "onDelayCaptureWebView .... msg=" + msg);
        tryCapture(msg.arg2, false, msg.obj);
    }

    /**
     * 截取当前界面，网页数据未就绪时延后重试
     */
    private void tryCapture(int maxSize, boolean isLogin, Object param) {
        // isLogin true marks a fresh request from a server command; false marks a retry whose
        // param holds what the earlier pass stored. Mode 0 leaves canCapture true, so only native
        // views and the activity's other windows are captured.
        Boolean canCapture = true;
        Log.debug("SSOMonitor", "tryCapture ... ");

        Activity topActivity = (Activity) foregroundActivityRef.get();
        if (topActivity == null) {
            Log.error("SSOMonitor", "foreground activity is null!");
            return;
        }

        if (!isLogin && param == null) {
            Log.error("SSOMonitor", "error cbk data!!");
            return;
        }

        View root = topActivity.findViewById(android.R.id.content);
        if (root == null) {
            Log.error("SSOMonitor", "get content view fail");
            return;
        }

        // shotRoot, the decor's root, is the screenshot origin, while root, the content view, is
        // what the control JSON is built from.
        View shotRoot = findRootView(topActivity);
        if (shotRoot== null){
            Log.error("SSOMonitor", "get root view fail");
            return;
        }

        // Other visible windows of this activity, such as dialogs, are drawn on top of the
        // screenshot and searched for controls.
        ArrayList views= collectVisibleViews(topActivity);
        ArrayList pages = new ArrayList();

        if (captureMode == 1){
            ArrayList webViews = viewHierarchy.collectWebViews(root, views);
            // A screen with no WebViews is captured at once.
            if (webViews == null || webViews.size() ==0 ){
                canCapture = true;
            } else if (isLogin) {
                // Below KitKat the capture proceeds with native views only.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Log.info("SSOMonitor", "not support js get html hierarchy on sdk:" +
                            Build.VERSION.SDK_INT);
                    canCapture = true;
                } else {
                    // Sends one script request per WebView, each with a token made unique by the
                    // uptime in milliseconds. The monitor is created with the WebView count and
                    // captureTimeout. Even if it is already complete, canCapture stays false, so
                    // the screenshot is always taken on a delayed retry.
                    canCapture = false;
                    HierarchyMonitor monitor = new HierarchyMonitor(webViews.size(),
                            captureTimeout);
                    for (Object webObj : webViews) {
                        WebView webView = (WebView) webObj;
                        String requestToken = "request_update_html_hierarchy_"
                                + SystemClock.uptimeMillis();
                        Log.info("SSOMonitor", "request update html hierarchy! token:" +
                                requestToken);
                        webCapture.evaluateScript(webView, requestToken, monitor);
                    }
                    param = monitor;
                    if (monitor.isComplete()){
                        pages = webCapture.getCurrentPages(webViews);
                    }
                }
            } else {
                // Retry pass: it captures when all results are in, or on timeout, leaving pages
                // empty; otherwise it keeps waiting.
                HierarchyMonitor monitor = (HierarchyMonitor) param;
                if (monitor.isComplete()) {
                    canCapture = true;
                    pages = webCapture.getCurrentPages(webViews);
                } else if (monitor.isTimedOut()) {
                    Log.warn("SSOMonitor", "wait web page data timeout!no wait!");
                    canCapture = true;
                } else {
                    Log.info("SSOMonitor", "wait web page data!!");
                    canCapture = false;
                }
            }
        } else if (captureMode == 2){
            if (!isLogin){
                // In mode 2 a retry carries the single WebPage the tab manager captured.
                WebPage page = (WebPage)param;
                pages.add(page);
                canCapture = true;
            } else {
                // If the tab manager accepts the capture, HierarchyCallback carries it on. If it
                // does not, the native capture runs now.
                boolean supportCapture = hierarchyCapture.startCapture(
                        topActivity, viewHierarchy, handler, new HierarchyCallback(this, maxSize));
                canCapture = !supportCapture;
            }
        }

        if (canCapture){
            captureCurrentActivity(root, shotRoot, views, pages, maxSize);
        } else {
            // Only mode 1 schedules a retry here; mode 2 waits for its callback.
            if (captureMode == 1){
                Log.debug("SSOMonitor", String.format(Locale.getDefault(),
                        "try after: %d ms", 200));
                // Message 3 keeps maxSize in arg2 and the monitor in obj. Removing earlier message
                // 3 leaves a single chain that polls every 200 ms until the monitor completes or
                // times out, after 5000 ms by default.
                Message msg = handler.obtainMessage(3,
                        0, maxSize, param);
                handler.removeMessages(3);
                handler.sendMessageDelayed(msg, 200L);
            }
        }
    }

    private float computeScale(Bitmap raw, int maxSize) {
        // Shrinks so the longer side fits maxSize and never enlarges. For example 1080x1920 with
        // maxSize 960: height is longer, so scale = 960/1920 = 0.5. A square bitmap takes the
        // height branch.
        float scale = 1f;
        if (raw.getWidth() > raw.getHeight()){
            if (raw.getWidth() > maxSize){
                scale = (maxSize * 1f) / raw.getWidth();
            }
        } else {
            if (raw.getHeight() > maxSize){
                scale = (maxSize * 1f) / raw.getHeight();
            }
        }
        return scale;
    }

    public Bitmap scaleBitmap(Bitmap raw, float scale) {
        // Returns null when createBitmap throws, for example when out of memory; the caller then
        // keeps the unscaled bitmap.
        Bitmap result = null;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        try {
            result = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(),
                    raw.getHeight(), matrix, true);
        } catch (Exception e) {
            Log.error("SSOMonitor", "scale bitmap fail", e);
        }
        return result;
    }

    final void resetState(){
        // Clears the per-session retry counter and the result of the last failure.
        retryCount = 0;
        loginResult = 0;
        failMessage = null;
    }

    private void handleFailure(int subCode, final String errMsg) {
        // Sub-code 2 ends recording at once and opens panel type 1, the VerifyCodeDialog. Other
        // sub-codes only count: failures 1 to 3 do nothing visible, and the fourth ends recording
        // and opens type 2, the ReconnectDialog.
        retryCount++;

        if (subCode == 2) {
            stopRecording();
            loginResult = 1;
            failMessage = errMsg;

            final Activity activity = (Activity) foregroundActivityRef.get();
            showRecordWindow(activity, 1, errMsg);
        } else if (retryCount > 3) {
            stopRecording();
            loginResult = 2;
            failMessage = errMsg;

            final Activity activity = (Activity) foregroundActivityRef.get();
            showRecordWindow(activity, 2, errMsg);
        }

    }

    void showPostError(int state, final String msg){
        // The error text appears as a short toast on the foreground activity; nothing is shown
        // while the app is in the background.
        Log.error("SSOMonitor", "post fail,error：" + msg);
        final Activity activity = (Activity) foregroundActivityRef.get();
        if (activity != null){
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 后台发送录制UI到服务器
     */
    void postUiInfo(JSONObject jsonObject, Bitmap origBitmap) {
        // A failed upload is reported back as handler message 2, with the client's state in arg1
        // and its message text in obj.
        String recordUrl = SsoConfig.getValue("record_url");
        String randCode = SsoConfig.getValue("rand_code");

        SsoClient netTask = new SsoClient(recordUrl, randCode);
        Log.debug("SSOMonitor", "test postUIInfo:\n", jsonObject.toString());
        boolean ret = netTask.postUiInfo(jsonObject, compressBitmap(origBitmap));
        if (!ret){
            String msg = netTask.getMessage();
            int state = netTask.getState();
            Message errMsg = handler.obtainMessage(2,
                    state, 0, msg);
            handler.sendMessage(errMsg);
        }
    }

    private View findRootView(Activity activity){
        // getWindow or getDecorView returning null yields null, which tryCapture treats as a
        // failed capture.
        assert activity!= null;

        Window window = activity.getWindow();
        if (window == null){
            return null;
        }

        View view = window.getDecorView();
        if (view == null){
            return null;
        }

        return view.getRootView();
    }

    private boolean isReactActivity(Activity activity){
        // Walks the superclass chain comparing class names, so there is no compile-time dependency
        // on React Native classes.
        Class currentClass = activity.getClass();
        while (currentClass != null){
            if ("com.facebook.react.ReactActivity".equals(currentClass.getName())){
                return true;
            }
            currentClass = currentClass.getSuperclass();
        }
        return false;
    }

    private boolean captureCurrentActivity(View root, View otherRoot,
                                           ArrayList views, ArrayList webPages, int finalMax){
        // Draws a full screenshot, shrinks it, then records that scale and the root's screen
        // rectangle in viewHierarchy, so control positions in the JSON match the image. Returns
        // false without posting when there is no foreground activity or no screenshot.
        Activity topActivity = (Activity) foregroundActivityRef.get();
        Log.info("SSOMonitor", "captureCurrentActivity ...");

        boolean ret = true;

        if (topActivity == null) {
            Log.error("SSOMonitor", "foreground activity is null!");
            return false;
        }

        Bitmap raw = captureView(otherRoot, views, webPages);
        if (raw == null){
            ret = false;
            Log.error("SSOMonitor", "get current activity screen capture fail");
            return ret;
        }
        float scale = computeScale(raw, finalMax);
        Bitmap captureBitmap = scaleBitmap(raw,scale);
        if (captureBitmap != null){
            // raw is recycled only when a scaled copy exists; otherwise raw itself is sent with
            // scale 1.
            raw.recycle();
            viewHierarchy.setScale(scale);
        } else {
            captureBitmap = raw;
            viewHierarchy.setScale(1f);
        }

        boolean isReact = isReactActivity(topActivity);
        // For React activities view ids are left out of the control data.
        viewHierarchy.setSkipViewIds( isReact );
        if (isReact){
            Log.info("SSOMonitor", "current activity is ReactActivity" +
                    ".no use view.ID for SSO! activity is:" + topActivity);
        }

        Rect rect = ViewHierarchy.getScreenRect(otherRoot);
        // The offset must be set before buildWebJson so positions are relative to the screenshot's
        // origin.
        viewHierarchy.setOffsetRect(rect);
        JSONArray controlsArray = viewHierarchy.buildWebJson(root, views, webPages);

        Log.info("SSOMonitor", "prepare post isReactActivity:" + isReact);

        try {
            JSONObject jsonObject = new JSONObject();
            // Sends {"id", "size", "controls"}, where size describes the image actually sent; for
            // example a 540x960 bitmap gives "540x960". The upload runs on the scheduler, so PNG
            // compression and network I/O stay off the main thread.
            jsonObject.put("id", buildPageId(topActivity, webPages));
            jsonObject.put("size", String.format("%dx%d",
                    captureBitmap.getWidth(), captureBitmap.getHeight()));
            jsonObject.put("controls", controlsArray);
            scheduler.execute(new SsoPostRunnable(this, jsonObject, captureBitmap));
        } catch (Exception e){
            ret = false;
            Log.error("SSOMonitor", "post ui info fail", e);
        }

        return ret;
    }

    private String buildPageId(Activity activity, List webPages) {
        // The page URL becomes part of the id only in mode 2 with exactly one page; every other
        // case builds the id from the activity alone, as getPageIdOf does outside mode 2.
        if (captureMode != 2
                || webPages == null || webPages.size() != 1) {
            return SsoItem.buildLogTag(activity, null);
        }

        WebPage page = (WebPage)webPages.get(0);

        return SsoItem.buildLogTag(activity, WebUtils.normalizeUrl(page.url));
    }

    /**
     * 录制结束后，通过网络获取SSO信息
     */
    private void requestSsoInfoFromNetwork() {
        // Uses the VPN address and twfid from WorkConfig; the result arrives through
        // SsoMonitorCallback.
        final WorkConfig workConfig = WorkConfig.getInstance();
        String vpnUrl = workConfig.getVpnUrl();
        String twfid = workConfig.getTwfid();

        Log.info("SSOMonitor", "after recording, try getting sso info via network");
        SsoInfoManager.getInstance().fetchSsoInfo(
                2, vpnUrl, twfid,
                new SsoMonitorCallback(this));
    }

    private void completeRecording() {
        // With a non-zero login type it turns monitoring off, fetches SSO info again over the
        // network and brings aWork to the front. With type 0 it logs out of the VPN behind a
        // progress dialog.
        if (WorkConfig.getInstance().getLoginType() != 0) {
            setRunMode(0);

            requestSsoInfoFromNetwork();

            Log.info("SSOMonitor", "bring aWork to front");
            boolean startFromRecord = bringToFront;
            AworkManager.getInstance(application).startAwork(startFromRecord ? 1 : 0, null);
            bringToFront = false;
            return;
        }

        Log.info("SSOMonitor", "logout now");

        showProgress((Context)foregroundActivityRef.get(),
                LocaleResources.StringResources.LOADING_TITLE,
                LocaleResources.StringResources.LOADING_MESSAGE);
        AuthManager authManager = AuthManager.getInstance();
        final VpnAuthenticator vpnClient = authManager.getVpnSession();

        // The listener is registered before vpnLogout starts, so it is already in place when
        // logout reports back.
        authManager.addListener(new SsoAuthListener(this, authManager));
        if(!vpnClient.vpnLogout()){
            Log.error("SSOMonitor", "logout vpn fail");
            // If logout cannot start, the progress dialog closes at once; otherwise it stays up.
            dismissProgress();
        } else {
            Log.info("SSOMonitor", "logout start");
        }
    }


    @Override
    public void onResult(boolean saveAccount) {
        // With saveAccount, recording starts again: through setRunMode(2) when a recording was
        // requested, so the helper switches mode, or else by restarting the scheduler alone.
        // Without it the recording is finished. requestRecording is cleared in both cases.
        resetState();
        if (saveAccount){
            bringToFront = true;
            if (requestRecording) {
                setRunMode(2);
            } else {
                startRecording();
            }
        } else {
            completeRecording();
        }
        requestRecording = false;
    }

    /**
     * 继续录制或者结束录制
     */
    @Override
    public void onReconnectResult(final boolean startRecord){
        resetState();
        // Same choice as onResult, but the run mode and bringToFront stay unchanged.
        if (startRecord){
            startRecording();
        } else {
            completeRecording();
        }
    }

    /**
     * 压缩Bitmap, 仅在非主线程使用
     * @param origBitmap - 原始位图
     * @return 原始位图的压缩输出
     */
    private byte[] compressBitmap(Bitmap origBitmap) {
        // PNG is lossless, so Bitmap.compress ignores the quality of 80. Returns null on failure,
        // and postUiInfo passes that on to the client.
        assert origBitmap != null;

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            if (!origBitmap.compress(Bitmap.CompressFormat.PNG, 80, outStream)) {
                Log.error("SSOMonitor", "compress bitmap fail");
                return null;
            }

            return outStream.toByteArray();
        } catch (Exception e) {
            Log.error("SSOMonitor", "compress bitmap exception", e);
        }

        return null;
    }

    /**
     * 根据控件类型挑选控件操作对象
     * @param activity - 控件所在的Activity
     * @param ctrl     - 要操作的控件
     * @return 包含操作所有控件逻辑的ActionPerformer对象
     */
    private ActionPerformer pickCapturer(Activity activity, SsoControl ctrl) {
        // Native controls always go to NativeActionPerformer. Web controls go to the WebView hook
        // in mode 1 and to the tab manager's delegate otherwise, mode 0 included.
        assert activity != null && ctrl != null;

        if (!ctrl.isWebView()) {
            return defaultCapture;
        }

        if (captureMode == 1) {
            return webCapture.getSsoHook();
        }

        return hierarchyCapture.getControlDelegate();
    }

    /**
     * 按照描述信息操作控件
     *
     * @param activity - 控件关联的Activity
     * @param ctrl     - 控件描述信息
     * @return 操作是否成功
     */
    private boolean performControlAction(Activity activity, SsoControl ctrl) {
        assert activity != null && ctrl != null;

        View view = null;

        // In mode 2 no native view is looked up and the performer receives a null view; in other
        // modes the control must be found under the content view or the action fails.
        if (captureMode != 2) {
            View content = activity.findViewById(android.R.id.content);
            if (content == null) {
                Log.error("SSOMonitor", "find content view fail,id:" +
                        SsoItem.buildLogTag(activity, null));
                return false;
            }

            view = viewHierarchy.findView(content, ctrl);
            if (view == null) {
                Log.error("SSOMonitor", "find view fail,id:" +
                        SsoItem.buildLogTag(activity, null) +
                        " control:" + ctrl + "isWebControl:" + ctrl.isWebView());
                return false;
            }
        }

        ActionPerformer ap = pickCapturer(activity, ctrl);
        // A null performer counts as a failed action.
        return ap != null && ap.performAction(activity, ctrl, view);
    }


    void runLogin(LoginStateChange stateInfo) {
        // Driven by handler message 4 carrying a LoginStateChange. Aborts unless the foreground
        // activity's page id equals the item's name.
        final Activity topActivity = (Activity) foregroundActivityRef.get();
        if (topActivity == null) {
            Log.warn("SSOMonitor", "in background, login aborted");
            return;
        }

        SsoItem loginItem = stateInfo.page;
        String pageId = getPageIdOf(topActivity);
        if (!TextUtils.equals(loginItem.getName(), pageId)) {
            Log.warn("SSOMonitor", "currentPageId(%s) != ssoItem.id(%s), login aborted",
                    pageId, loginItem.getName());
            return;
        }

        // RESTART_LOGIN always starts at step 0. HIERARCHY_CHANGED restarts only while the item
        // still has steps left, so a finished page is not filled again on every layout change.
        // CONTINUE_LOGIN resumes at the current step.
        if (stateInfo.reason == LoginAction.RESTART_LOGIN) {
            loginItem.resetLoginStep();
        } else if (stateInfo.reason == LoginAction.HIERARCHY_CHANGED) {
            if (!loginItem.hasMoreSteps()) {
                Log.info("SSOMonitor", "Hierarchy Changed, but current page(%s) not need login yet, aborted",
                        pageId);
                return;
            }

            loginItem.resetLoginStep();
        }

        // Later re-posts of this same stateInfo resume where this pass stops.
        stateInfo.reason = LoginAction.CONTINUE_LOGIN;
        loginItem.updateCooledDown();

        // Controls run in order until one has a positive timestamp, which delays the next step by
        // that many ms. For example user(0), password(0), button(500) act at once, then wait 500
        // ms before step 4, or before "login finish" if there is none.
        while (true) {
            SsoControl ctrl = loginItem.getCurrentControl();
            if (ctrl == null) {
                Log.info("SSOMonitor", "login finish");
                loginItem.markLoginTime();
                return;
            }

            // 冷却中或数据未就绪的按钮不操作，直接跳过
            boolean skipButton = ctrl.getType().equals("button")
                    && (!loginItem.isCooledDown() || !loginItem.allValuesReady());
            // A skipped button still advances the step, so it is not tried again in this pass.
            if (!skipButton && !performControlAction(topActivity, ctrl)) {
                Log.error("SSOMonitor", "action fail,sso ctrl:" + ctrl.toLogString());
                // A failed web control ends the pass until a later onStateChanged restarts it. A
                // failed native control retries the same step every second for as long as the page
                // matches.
                if (ctrl.isWebView()) {
                    Log.info("SSOMonitor", "WebControl, not retry, wait hierarchy changed");
                    return;
                }

                Log.info("SSOMonitor", "Native Control, retry after 1000");
                Message msg = handler.obtainMessage(4, stateInfo);
                handler.sendMessageDelayed(msg, 1000L);
                return;
            }

            loginItem.incrementLoginStep();
            if (ctrl.getTimestamp() <= 0){
                continue;
            }
            Message msg = handler.obtainMessage(4,
                    stateInfo);
            handler.sendMessageDelayed(msg, ctrl.getTimestamp());
            return;
        }
    }

    /**
     * Reads the process-wide list of window root views by reflection: from KitKat mViews is an
     * ArrayList, before that an array. Any failure returns null, which collectVisibleViews treats
     * as no extra windows.
     */
    public View[] getWindowViews() {
        try {
            Field windowsField = windowManagerClass.getDeclaredField("mViews");
            Field instanceField = windowManagerClass.getDeclaredField(getWindowManagerFieldName());

            windowsField.setAccessible(true);
            instanceField.setAccessible(true);

            Object wm = instanceField.get(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return ((ArrayList<View>)windowsField.get(wm)).toArray(new View[0]);
            }

            return (View[])windowsField.get(wm);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    private String getWindowManagerFieldName() {
        // The static instance field name varies with the SDK level, matching the class chosen in
        // the static block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return "sDefaultWindowManager";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            return "sWindowManager";
        } else {
            return "mWindowManager";
        }
    }

    /**
     * 存储还未来得及更新到登录项的自定义网页元素，并且把Activity中的所有EditText内容更新到统一存储
     */
    void saveCustomWebValues(Activity activity) {
        assert activity != null;

        // Only in login mode. CustomValue is saved once if either the EditText sync or the pending
        // web values changed anything.
        if (runMode != 1) {
            return;
        }

        CustomValue cv = CustomValue.getInstance();

        boolean changed = syncEditTexts(activity, cv);
        if (cv.hasWebValues()) {
            Log.info("SSOMonitor", "save uncommitted custom web values!");
            cv.commitWebValues();
            changed = true;
        }

        if (changed) {
            CustomValue.getInstance().save();
        }
    }

    /**
     * 同步所有EditText内容
     */
    private boolean syncEditTexts(Activity activity, CustomValue cv) {
        // Uses the first item whose name equals the page id and reads only finished native
        // controls, logging and skipping any it cannot find. A missing cached value counts as "",
        // so an empty field that was never saved is not a change. The cursor is reset before and
        // after, leaving login steps untouched.
        boolean changed = false;
        String pageId = getPageIdOf(activity);

        SsoItem pageData = null;
        Iterator iter = ssoItems.iterator();
        while (iter.hasNext()) {
            SsoItem item = (SsoItem) iter.next();
            if (TextUtils.equals(pageId, item.getName())) {
                pageData = item;
                break;
            }
        }

        if (pageData == null) {
            return false;
        }

        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return false;
        }

        pageData.resetLoginStep();

        while (pageData.getCurrentControl() != null) {
            SsoControl ctrl = pageData.getCurrentControl();
            pageData.incrementLoginStep();

            if (!ctrl.isFinished() || ctrl.isWebView()) {
                continue;
            }

            View view = viewHierarchy.findView(content, ctrl);
            if (view == null) {
                Log.error("SSOMonitor", "find control fail,id:" + ctrl);
                continue;
            }

            String key = ctrl.toString();
            String oldValue = cv.getValue(key);
            String newValue = ((EditText) view).getText().toString();
            if (oldValue == null) {
                oldValue = "";
            }

            if (!TextUtils.equals(oldValue, newValue)) {
                cv.putValue(key, newValue);
                ctrl.setValue(newValue);
                changed = true;
            }
        }

        pageData.resetLoginStep();
        return changed;
    }

    void triggerLogin(LoginAction action) {
        // Only in login mode with a foreground activity; the first item whose name matches the
        // page id starts a login, and later matches are ignored.
        if (runMode != 1) {
            return;
        }

        Activity topActivity = (Activity) foregroundActivityRef.get();
        if (topActivity == null) {
            return;
        }

        final String pageId = getPageIdOf(topActivity);
        Iterator iter = ssoItems.iterator();
        while (iter.hasNext()) {
            SsoItem item = (SsoItem) iter.next();
            if (TextUtils.equals(pageId, item.getName())) {
                startLogin(new LoginStateChange(action, item));
                return;
            }
        }

        Log.info("SSOMonitor", "no SSOItem match this page: " + pageId);
    }


    boolean isExcludedActivity(Activity activity) {
        // Null, any BaseAuthActivity, or any class whose superclass chain contains the named
        // splash class counts as excluded.
        if (activity == null) {
            return true;
        }

        if (activity instanceof BaseAuthActivity) {
            return true;
        }

        Class cls = activity.getClass();
        while (cls != null) {
            if (cls.getName().equals("org.kymjs.aframe.ui.activity.BaseSplash")) {
                return true;
            }
            cls = cls.getSuperclass();
        }

        return false;
    }

    /**
     * 刷新所有Item的状态信息
     */
    final void refreshItems() {
        // A null list has nothing to refresh. Otherwise each item returns to step 0 and its last
        // login time is reset.
        if (ssoItems == null) {
            return;
        }

        Iterator itr = ssoItems.iterator();
        while (itr.hasNext()) {
            SsoItem item = (SsoItem)itr.next();
            item.resetLoginStep();
            item.resetLastLoginTime();
        }
    }

    /**
     * 弹出录制面板，当前Activity已显示同类面板时不重复弹出
     * @param type 窗口的类型
     * @param errMsg 错误信息
     */
    void showRecordWindow(Activity topActivity, int type, final String errMsg) {
        // Does nothing without an activity or for type 0, and keeps a panel of the same type
        // already showing on this activity. Otherwise both panels are dismissed, a non-empty error
        // is shown as a toast and the new panel opens; for example a reconnect request while a
        // verify panel is up replaces it.
        if (topActivity == null || type == 0) {
            return;
        }

        if (type == 1) {
            if (recordPanel != null &&
                    recordPanel.getActivity() == topActivity &&
                    recordPanel.isShowing()) {
                return;
            }
        } else if (type == 2 &&
                secondaryPanel != null &&
                secondaryPanel.getActivity() == topActivity &&
                secondaryPanel.isShowing()) {
            return;
        }

        if (recordPanel != null){
            recordPanel.dismiss();
        }
        if (secondaryPanel != null) {
            secondaryPanel.dismiss();
        }

        if (!TextUtils.isEmpty(errMsg)) {
            Toast.makeText(topActivity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
        }

        if (type == 1){
            recordPanel = new VerifyCodeDialog(topActivity, this);
            recordPanel.show();
        } else if (type == 2){
            secondaryPanel = new ReconnectDialog(topActivity, this);
            secondaryPanel.show2();
        }
    }

    /**
     * 收集当前Activity可见的View
     */
    private ArrayList collectVisibleViews(Activity activity) {
        // Keeps only the global window roots that are shown and belong to this activity, in
        // window-list order.
        ArrayList ret = new ArrayList();

        View[] views = getWindowViews();
        if (views != null) {
            for (View v : views) {
                if (isViewInActivity(activity, v)) {
                    ret.add(v);
                }
            }
        }

        return ret;
    }


    /**
     * 判断View属于哪个Activity
     */
    private boolean isViewInActivity(Activity activity, View view) {
        // One ContextThemeWrapper layer is unwrapped so views built with a themed context still
        // match. The decor view is left out because captureView already draws it as the screenshot
        // root.
        boolean res = false;
        if (view != null && view.isShown() && activity != null) {
            Context viewContext = null;

            if (view != null) {
                viewContext = view.getContext();
            }

            if (viewContext instanceof ContextThemeWrapper) {
                viewContext = ((ContextThemeWrapper) viewContext).getBaseContext();
            }

            final Context activityContext = activity.getBaseContext();
            res = (activity.equals(viewContext) || activityContext.equals(viewContext))
                    && view != activity.getWindow().getDecorView();
        }

        return res;
    }

    /**
     * 捕捉当前窗口所有UI
     * @param shotRoot 截图的根View
     * @return 截图
     */
    private Bitmap captureView(View shotRoot, ArrayList views, List webPages) {
        // Drawing order: the root window first, then each web page's captured bitmap at its screen
        // position minus the root's, then the other windows shifted the same way. For example a
        // root at (0,63) and a page at (0,200) draw the page at (0,137). save and restoreToCount
        // keep the translations from adding up, and any exception returns null.
        assert shotRoot!= null;
        Bitmap ret = null;

        try {
            ret = Bitmap.createBitmap(shotRoot.getWidth(),
                    shotRoot.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(ret);
            shotRoot.draw(canvas);

            //draw webView
            int[] location = new int[] {0, 0};
            shotRoot.getLocationOnScreen(location);
            Iterator iter  = webPages.iterator();
            while (iter.hasNext()) {
                WebPage page = (WebPage) iter.next();

                CaptureResult session =  page.getSession();
                if (session != null && session.bitmap != null) {
                    canvas.drawBitmap(session.bitmap,
                            session.location[0] - location[0],
                            session.location[1] - location[1],
                            null);
                }
            }

            //draw others
            if (views != null){
                Iterator iterator = views.iterator();
                while (iterator.hasNext()){
                    View view = (View) iterator.next();
                    int[] viewLocation = new int[] {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    int saveCount = canvas.save();
                    canvas.translate(viewLocation[0] - location[0], viewLocation[1] - location[1]);
                    view.draw(canvas);
                    canvas.restoreToCount(saveCount);
                }
            }

        } catch (Exception e) {
            Log.error("SSOMonitor", "capture activity fail", e);
            return null;
        }

        return ret;
    }

    @Override
    public void updateSsoInfo(SsoInfoSnapshot info) {
        // Applied whatever the run mode, subject only to setSsoInfo's own check, unlike
        // onSsoInfoChanged.
        setSsoInfo(info);
    }

    @Override
    public void reset() {
        // Resetting simply turns the monitor off, closing login or record mode.
        setRunMode(0);
    }

    @Override
    public void onSsoInfoChanged(SsoInfoSnapshot snapshot) {
        // Snapshots are dropped while recording, so a recording session keeps its state.
        if (runMode == 1 || runMode == 0) {
            setSsoInfo(snapshot);
        }
    }

    @Override
    public void onStateChanged(final String url, final CaptureMode source) {
        // Hierarchy changes map to HIERARCHY_CHANGED, which only restarts pages with steps left;
        // any other source restarts login from step 0.
        triggerLogin(source == CaptureMode.HIERARCHY
                ? LoginAction.HIERARCHY_CHANGED : LoginAction.RESTART_LOGIN);
    }

    @Override
    public void onElementChanged(final String url, final WebElement ctrl, final String data) {
        // Read once into a local so the null check and the lookup see the same list.
        final ArrayList items = ssoItems;
        if (items == null || items.isEmpty()) {
            return;
        }

        SsoControl myCtrl = WebUtils.findMatchingRule(items, ctrl, url);
        if (myCtrl == null) {
            Log.debug("SSOMonitor", "element(%s) not found in custom web control", ctrl.codedId);
            return;
        }

        final String key = myCtrl.toString();
        final CustomValue cv = CustomValue.getInstance();
        // Updates the control and stores a pending web value only when the data differs from the
        // cached value; saveCustomWebValues later commits those pending values.
        if (!data.equals(cv.getValue(key))) {
            Log.info("SSOMonitor", "update custom--->" + key);
            myCtrl.setValue(data);
            cv.putWebValue(key, data);
        } else {
            Log.info("SSOMonitor", "custom data has cached!no need update --->" + key);
        }
    }

    public void setSsoInfo(final SsoInfoSnapshot info) {
        // Ignored while a recording is requested. Items are replaced before setRunMode(1): from
        // off this opens login mode, in login mode it only re-applies the mode to the helper, and
        // from record mode the switch is refused though the items stay replaced.
        if (requestRecording) {
            Log.error("SSOMonitor", "currently request recording, not set sso info");
            return;
        }

        Log.info("SSOMonitor", "setSSOInfo " + info);

        ssoItems = flattenItems(info);

        // 进入登录模式
        setRunMode(1);
    }

    private ArrayList flattenItems(final SsoInfoSnapshot info) {
        // Concatenates the per-key lists in the map's iteration order, skipping null entries;
        // missing info yields an empty list, never null.
        if (info == null || info.resolvedValues == null) {
            return new ArrayList();
        }

        final ArrayList result = new ArrayList();
        for (Object login : info.resolvedValues.values()) {
            if (login == null) {
                continue;
            }

            result.addAll((ArrayList) login);
        }

        return result;
    }

    /**
     * 开始监听SSO信息
     */
    public void startMonitoring(final Context context) {
        SsoInfoManager manager = SsoInfoManager.getInstance();
        // The listener is set before register, so it is in place before any SSO info is delivered.
        manager.setListener(this);
        manager.register(context);
    }

    public boolean hasReadyItem() {
        // Iterates a copy of the list and returns true as soon as any non-null item reports
        // hasItems.
        if (ssoItems == null || ssoItems.size() == 0) {
            return false;
        }

        ArrayList items = new ArrayList(ssoItems);
        Iterator iterator = items.iterator();

        while (iterator.hasNext()){
            SsoItem item = (SsoItem) iterator.next();
            if ( item != null && item.hasItems()){
                return true;
            }
        }

        return false;
    }

    private void applyRunMode() {
        // A pending recording request overrides runMode. Mode 0 has no capture helper, so nothing
        // is notified.
        int target = runMode;
        if (requestRecording) {
            target = 2;
        }

        if (captureMode == 2) {
            hierarchyCapture.setMode(target, ssoItems);
        } else if (captureMode == 1) {
            webCapture.setMode(target, ssoItems);
        }
    }

    private String getPageIdOf(Activity activity) {
        String pageUrl = null;
        // In mode 2 the normalized URL of the current tab is part of the id, so one activity
        // showing different pages yields different ids. Other modes pass a null URL and use the
        // activity alone.
        if (captureMode == 2) {
            pageUrl =  WebUtils.normalizeUrl(hierarchyCapture.getCurrentUrl(activity));
        }

        return SsoItem.buildLogTag(activity, pageUrl);
    }

    public void postToMain(Runnable task) {
        // Queues the task on the main thread through the shared handler.
        handler.post(task);
    }
}
