package com.garsadex.ssl.safeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.sec.policyupdate.EMMPolicyUpdateManager;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * 加密文件管理：文件加密/隔离开关、Android 11 上的数据转换、清除加密数据、
 * 从其他应用的provider打开的加密文件描述符。
 */
public class CryptoFilesManager {

    private static final String TAG = "CryptoFilesManager";

    private static final String PREFS_NAME = "crypto_files";
    private static final String KEY_VERSION = "crypto_version";
    private static final String KEY_CLEAR_PENDING = "clear_secure_data";

    private static final CryptoFilesManager instance = new CryptoFilesManager();

    static {
        System.loadLibrary("sauth_forward");
    }

    final Handler mHandler = new Handler(Looper.getMainLooper());

    private final List<FileDescriptor> remoteDescriptors = new ArrayList<FileDescriptor>();

    private boolean enableDomainFile = false;

    private boolean migrateFailed = false;

    public static CryptoFilesManager getInstance() {
        return instance;
    }

    /**
     * 其他应用provider打开的文件是否是加密文件
     */
    public static native boolean nativeIsRemoteFileEncrypted(FileDescriptor fd, boolean encrypted);

    public void installFileHook(Context context, SafeConfig appConfig) {
        enableDomainFile = appConfig.separateEnabled;
        if (appConfig.fileCryptEnabled) {
            prefs(context).edit().putInt(KEY_VERSION, CryptoVersion.V2.value).apply();
        }
        EMMPolicyUpdateManager.getInstance().register(new PolicyUpdateListener(this));
        Log.info(TAG, "installFileHook separate=" + enableDomainFile);
    }

    void handlePolicyUpdateEvent() {
        enableDomainFile = SafeConfigManager.getInstance().getConfig().separateEnabled;
    }

    public boolean isEnableDomainFile() {
        return enableDomainFile;
    }

    public void addRemoteDescriptor(FileDescriptor fd) {
        synchronized (remoteDescriptors) {
            remoteDescriptors.add(fd);
        }
    }

    /**
     * Android 11 及以上，旧版本加密的数据需要先转换
     */
    public boolean isNeedConversionDataOnAndroid11(Context context) {
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }
        int version = prefs(context).getInt(KEY_VERSION, CryptoVersion.NONE.value);
        return version != CryptoVersion.NONE.value && version < CryptoVersion.V2.value;
    }

    public void doConVersionDataAndMigrate(Context context) {
        Log.info(TAG, "convert data to version " + CryptoVersion.V2.value);
        migrateFailed = !prefs(context).edit().putInt(KEY_VERSION, CryptoVersion.V2.value).commit();
    }

    /**
     * 转换失败时返回false
     */
    public boolean waitingMigratingIfNeed(boolean wait) {
        return !migrateFailed;
    }

    /**
     * 启动时继续上次没有完成的清除
     */
    public void checkNeedClearSecureData(Context context) {
        if (prefs(context).getBoolean(KEY_CLEAR_PENDING, false)) {
            clearSecureDataNow(context);
        }
    }

    public void clearSecureData(Context context) {
        prefs(context).edit().putBoolean(KEY_CLEAR_PENDING, true).commit();
        mHandler.post(new ClearSecureDataTask(this, context));
    }

    void clearSecureDataNow(Context context) {
        Log.info(TAG, "clear secure data");
        deleteChildren(context.getFilesDir());
        File databases = context.getDatabasePath("x").getParentFile();
        deleteChildren(databases);
        prefs(context).edit().putBoolean(KEY_CLEAR_PENDING, false).commit();
        mHandler.post(new ActivityNotifyTask(this, 2000));
    }

    private static void deleteChildren(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteChildren(f);
            }
            f.delete();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
