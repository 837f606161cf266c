/*
 * Holds the app's process-wide state in static fields: the context, bundled settings, user
 * settings persisted to a private file, system parameters fetched over HTTP, a server clock offset
 * and the last known network state. init must run first, because most other methods read the
 * context or the property sets that it creates. Bundled values feed URL building and the server
 * time and system parameter requests, while user settings hold tokens, the server address and the
 * location switch. Notifications, background service start and stop, and JavaScript calls all go
 * through whichever context was stored last.
 */
package com.belvirex.hdcity.util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.belvirex.hdcity.R;
import com.belvirex.hdcity.activity.MainActivity;
import com.belvirex.hdcity.service.BaiduLocationService;
import com.belvirex.hdcity.service.MessageService;
import com.belvirex.hdcity.service.NetworkBroadcastReceiver;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AppUtils {
    /**
     * Starts true, so the first connectivity event alone never counts as a transition back to an
     * available network.
     */
    public static boolean isNetworkAvailable = true;
    /**
     * Read-only settings loaded from the bundled app.properties resource.
     */
    private static Properties appProps;
    private static final String CFG_FILE_NAME = "config.properties";
    /**
     * User settings mirrored in the private file CFG_FILE_NAME and rewritten on every change.
     */
    private static Properties sysConfigs;
    /**
     * Replaced on later init calls only by an Activity, so it may point at the latest Activity
     * rather than the application.
     */
    private static Context context;
    private static final String TAG = "belvirex";
    /**
     * Client clock minus estimated server clock in milliseconds, zero until a server time reply is
     * parsed.
     */
    private static long serverTimeDiff;
    /**
     * Stays null until a system parameter reply parses as JSON.
     */
    private static JSONObject sysParams;

    /**
     * The order matters: appProps must be loaded before loadSysParams, because that method looks
     * up its URL with getAppProp.
     */
    public static void init(Context context) {
        if (AppUtils.context == null) {
            AppUtils.context = context;
            loadAppProps();
            loadSysConfigs();
            loadSysParams();

            // Registered on the application context so the receiver is not tied to the lifetime of
            // the Activity passed in, and only on the first call, so it is never registered twice.
            context.getApplicationContext().registerReceiver(
                    new NetworkBroadcastReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (context instanceof Activity) {
            AppUtils.context = context;
        }
        // Runs on every init call, so each new Activity also refreshes the server clock offset.
        updateServerTime();
    }

    public static void initPermissions() {
        Log.d("Permission", "开始请求权限");
        CommonUtils.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA ,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.CALL_PHONE
        });
    }

    public static String getUserToken() {
        return getSysConfig("user-token");
    }

    public static void setUserToken(String userToken) {
        setSysConfig("user-token", userToken);
    }

    /**
     * Sits at the root of external storage; the result of mkdirs is ignored, so the returned
     * directory may still be missing.
     */
    public static File getDataDir() {
        File file = new File(Environment.getExternalStorageDirectory(), "huadu_city_data");
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    public static File getDataDir(String subDir) {
        File file = new File(getDataDir(), subDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    public static File getTempDir() {
        return getDataDir("temp");
    }

    /**
     * 获取应用配置项的值
     */
    public static String getAppProp(String key, Object... params) {
        // A missing key logs an error and returns null, even when params are given.
        String value = appProps.getProperty(key);
        if (value != null) {
            Matcher matcher = Pattern.compile("\\$\\{(.+?)\\}").matcher(value);
            StringBuffer newValue = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(newValue, getAppProp(matcher.group(1)));
            }
            matcher.appendTail(newValue);

            // Null arguments become empty strings so String.format prints nothing instead of the
            // word null.
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i] == null) {
                        params[i] = "";
                    }
                }
            }

            return String.format(newValue.toString(), params);
        } else {
            Log.e(TAG, "不存在的配置项：" + key);
            return value;
        }
    }

    /**
     * A missing or non-numeric value yields 0.
     */
    public static long getLongProp(String key) {
        return parseLong(getAppProp(key), 0);
    }

    public static int getIntProp(String key) {
        return parseInt(getAppProp(key), 0);
    }

    public static boolean isSysParamsLoaded() {
        return sysParams != null;
    }

    /**
     * Starts a fresh load on every call, then reads whatever sysParams holds at that moment, so it
     * can return null or an earlier value.
     */
    public static String getSysParam(String key) {
        loadSysParams();
        Log.d("initSys", String.valueOf(sysParams == null));
        return isSysParamsLoaded() ? sysParams.optString(key, null) : null;
    }

    /**
     * 获取指定名称的用户配置值
     */
    public static String getSysConfig(String key) {
        // Requires init, because sysConfigs is only created in loadSysConfigs.
        return sysConfigs.getProperty(key);
    }

    /**
     * 设置指定名称的用户配置值，如果value为null则删除该配置项
     */
    public static void setSysConfig(String key, Object value) {
        if (value != null) {
            sysConfigs.setProperty(key, value.toString());
            Log.d(TAG, "set sys config: " + key);
        } else {
            sysConfigs.remove(key);
            Log.d(TAG, "remove sys config: " + key);
        }

        // The whole property set is written over the file each time, so the file always matches
        // memory after a successful store.
        try {
            sysConfigs.store(context.openFileOutput(CFG_FILE_NAME, Context.MODE_PRIVATE), null);
        } catch (Exception e) {
            logException(e);
        }
    }

    public static PackageInfo getPackageInfo() {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 发送一条通知
     */
    public static void notify(Message msg) {
        // The channel is created only once, on Android O and later, where notifications need a
        // channel.
        final String CHANNEL_ID = "noti_channel_1";
        NotificationManager notiMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notiMgr.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
                notiMgr.createNotificationChannel(channel);
            }
        }

        Intent intent = new Intent(context, MainActivity.class);
        // A unique action makes each Intent distinct, so this PendingIntent with request code 0
        // does not reuse an earlier one, and each notification keeps its own message extra.
        intent.setAction(String.valueOf(System.currentTimeMillis()));
        intent.putExtra("message", msg.toJson());
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(msg.getTitle())
                .setContentTitle(msg.getTitle())
                .setContentText(msg.getContent())
                .setWhen(msg.getTime())
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        // Messages with the same type and object id replace each other's notification, while
        // messages without an object id get a random id and stack.
        String tag = msg.getType() != null ? msg.getType() : "tag";
        int id = msg.getObjectId() != null ? msg.getObjectId().intValue() : new Random().nextInt();
        notiMgr.notify(tag, id, noti.build());
    }

    /**
     * 根据通知ID取消通知
     */
    public static void cancelNotify(String tag, int id) {
        NotificationManager notiMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notiMgr.cancel(tag, id);
    }

    /**
     * 取消所有通知
     */
    public static void cancelAllNotis() {
        NotificationManager notiMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notiMgr.cancelAll();
    }

    /**
     * Any failure, including null or non-numeric text, returns defaultValue.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * 获取用户代理字符串
     */
    public static String getUserAgent() {
        // Combines device model, brand, device, Android release, build display and the app's
        // version name into one header value.
        return "APP: " + Build.MODEL + "; " +
                Build.BRAND + "; " +
                Build.DEVICE + "; " +
                "Android " + Build.VERSION.RELEASE + "; " +
                Build.DISPLAY + "; Version/" +
                getPackageInfo().versionName +
                "; Mobile";
    }

    /**
     * 获取设备的token值
     */
    public static String getDeviceToken() {
        // Resolution order is the stored value, then ANDROID_ID, then a random UUID, and the first
        // generated value is persisted so later calls return the same token.
        String token = getSysConfig("device-token");

        if (token == null) {
            token = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (token == null) {
                token = UUID.randomUUID().toString();
            }

            setSysConfig("device-token", token);
        }

        return token;
    }

    /**
     * 网络变化事件处理方法
     */
    public static void networkChange() {
        // Does nothing before init has stored a context.
        if (context == null) return;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            isAvailable = true;
        }

        // Only a change from unavailable to available restarts MessageService, and only when that
        // service reports an error.
        if (isAvailable && !isNetworkAvailable) {
            Log.d(TAG, "网络可用了");
            if (MessageService.isInError()) {
                context.startService(new Intent(AppUtils.context, MessageService.class));
            }
        }

        isNetworkAvailable = isAvailable;
    }

    /**
     * 获取服务器地址，返回的地址以"/"结尾
     */
    public static String getServerUrl() {
        String url = getSysConfig("server-url");
        if (url == null) {
            url = getAppProp("url-base");
        }

        if (url != null && !url.endsWith("/")) {
            url += "/";
        }

        if (url != null && !url.startsWith("http")) {
            url = "http://" + url;
        }

        Log.d("调试", "最终获取到的url: " + url);

        return url;
    }

    /**
     * 是否自动更新用户位置
     */
    public static boolean isUpdatingLocationActive() {
        String value = getSysConfig("updating-location");
        // Defaults to true when unset; any stored text other than true, ignoring case, means
        // false.
        return value != null ? Boolean.valueOf(value) : true;
    }

    /**
     * 启动后台服务
     */
    public static void startServices() {
        context.startService(new Intent(AppUtils.context, MessageService.class));
        if (isUpdatingLocationActive()) {
            Log.d("startServices", "启动定位服务");
            context.startService(new Intent(AppUtils.context, BaiduLocationService.class));
        }
    }

    /**
     * 停止后台服务
     */
    public static void stopServices() {
        // MessageService is stopped only inside the callback passed to stopCheckingMsg, so it
        // stops after that method runs the callback.
        MessageService.stopCheckingMsg(new Runnable() {
            @Override
            public void run() {
                context.stopService(new Intent(context, MessageService.class));
            }
        });

        // Reads the same setting as startServices, so changing it between start and stop leaves
        // the location service running.
        if (isUpdatingLocationActive()) {
            context.stopService(new Intent(context, BaiduLocationService.class));
        }
    }

    public static void runJsOnThread(String jsFunc, Object... args) {
        // Silently skips the call unless the stored context is a MainActivity.
        MainActivity mainActi = getMainActi();
        if (mainActi != null) {
            mainActi.runJsOnThread(jsFunc, args);
        }
    }

    public static void logException(Exception ex) {
        if (ex == null) return;

        Log.e(TAG, ex.getClass().getName() + ": " + ex.getMessage());
        // Logs one line per stack frame as class.method:line.
        for (StackTraceElement ste : ex.getStackTrace()) {
            Log.e(TAG, ste.getClassName() + "." + ste.getMethodName() + ":" + ste.getLineNumber());
        }
    }

    /**
     * 打开GPS定位
     */
    public static void openGps() {
        // Needs an Activity context, since the settings screen is opened with
        // startActivityForResult.
        if (!(AppUtils.context instanceof Activity)) return;

        LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ((Activity) context).startActivityForResult(
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
        }
    }

    public static MainActivity getMainActi() {
        if (context != null && context instanceof MainActivity) {
            return (MainActivity) context;
        }
        return null;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * 获取当前服务器时间的毫秒数
     */
    public static long now() {
        // Converts client time to estimated server time by subtracting the offset.
        return System.currentTimeMillis() - serverTimeDiff;
    }

    /**
     * 获取当前的服务器时间
     */
    public static Date nowDate() {
        return new Date(now());
    }

    /**
     * 将日志输出到Logcat中
     */
    public static void d(Object obj, Object... args) {
        // The text is a format string, so a literal percent sign in it must be written as %%.
        Log.d(TAG, obj == null ? null : String.format(obj.toString(), args));
    }

    public static void e(Object obj, Object... args) {
        Log.e(TAG, obj == null ? null : String.format(obj.toString(), args));
    }

    public static void e(Throwable ex) {
        Log.e(TAG, ex.getMessage(), ex);
    }

    private static void updateServerTime() {
        String url = getAppProp("url-get-server-time");
        // The send time is captured before the request so the round trip can be measured when the
        // reply arrives.
        final long lastClientTime = System.currentTimeMillis();

        HttpUtils.request(url, 5, new HttpUtils.Callback() {
            @Override
            public void run(String value) {
                long serverTime = AppUtils.parseLong(value, 0);
                // A reply that does not parse as a number, or is zero, leaves the previous offset
                // unchanged.
                if (serverTime == 0) return;

                long clientNow = System.currentTimeMillis();
                long timeDiff = clientNow - lastClientTime;

                // Offset is the receive time minus the reported server time plus half the measured
                // round trip.
                serverTimeDiff = clientNow - serverTime + timeDiff / 2;
                Log.d(TAG, "当前服务器时间：" + CommonUtils.formatDate(nowDate()));
            }
        });
    }

    private static void loadSysConfigs() {
        sysConfigs = new Properties();
        try {
            // On first run the file does not exist; the exception is swallowed and the settings
            // stay empty.
            Reader reader = new InputStreamReader(context.openFileInput(CFG_FILE_NAME), "utf-8");
            sysConfigs.load(reader);
            reader.close();
        } catch (Exception e) {
        }
    }

    private static void loadAppProps() {
        appProps = new Properties();
        try {
            Reader reader = new InputStreamReader(AppUtils.class.getResourceAsStream("/app.properties"), "utf-8");
            appProps.load(reader);
            reader.close();
        } catch (Exception e) {
            // A missing or unreadable bundled resource is fatal, because every URL lookup depends
            // on it.
            throw new RuntimeException(e);
        }
    }

    private static void loadSysParams() {
        Log.d("initSys", "loadSysParams -> ");
        String url = getAppProp("url-get-sys-params");
        Log.d("initSys", "loadSysParams -> " + url);
        // The callback replaces sysParams only when the reply parses as JSON, otherwise the
        // earlier value is kept.
        HttpUtils.request(url, 5, value -> {
            AppUtils.d("sys-params: " + value);
            try {
                sysParams = new JSONObject(value);
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        });
        // Blocks the calling thread for 100 ms after the request is issued.
        SystemClock.sleep(100);
    }
}
