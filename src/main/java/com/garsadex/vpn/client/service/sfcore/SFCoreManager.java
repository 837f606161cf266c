/*
 * Starts a native core library once per process. It passes the Android SDK level, a fixed client
 * type and a shared directory on external storage. initSfCore takes a class lock so that only its
 * first call goes on. That call resolves the directory, runs the native entry point and logs a
 * warning on any nonzero result. Both public methods share the cached directory path.
 */
package com.garsadex.vpn.client.service.sfcore;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

public class SFCoreManager {
    private static final String TAG = "SFCoreManager";
    private static String mGarsadexShareDirAbsolutePath = "";
    private static final String GARSADEX_SHARE_DIR = "/.garsadex/";
    private static boolean hasInit;
    private static final int CLIENT_TYPE_AWORK = 1;
    private static final int CLIENT_TYPE_SAFEAPP = 2;

    public static void initSfCore(){
        // hasInit is set before the native call, so a failed native start is not retried by later
        // calls.
        synchronized (SFCoreManager.class){
            if(hasInit){
                return;
            }
            hasInit = true;
        }
        mGarsadexShareDirAbsolutePath = getSanforShareDir();
        int ret = initSfCore(Build.VERSION.SDK_INT, CLIENT_TYPE_SAFEAPP, mGarsadexShareDirAbsolutePath);
        if(0 != ret){
            Log.warn(TAG, "initSfCore failed, reason: initSfCore result is " + ret);
        }
    }

    public static String getSanforShareDir(){
        // The path is built on the first call and then cached, for example external root
        // "/storage/emulated/0" gives "/storage/emulated/0/.garsadex/".
        if(TextUtils.isEmpty(mGarsadexShareDirAbsolutePath)){
            mGarsadexShareDirAbsolutePath = Environment.getExternalStorageDirectory().getAbsolutePath() + GARSADEX_SHARE_DIR;
        }
        return mGarsadexShareDirAbsolutePath;
    }

    private static int initSfCore(int sdkVersion, int clientType, String saveLogDir) {
        return nativeInitSfCore(sdkVersion, clientType, saveLogDir);
    }

    /**
     * if returns 0 then success, or failed
     * @param clientType - CLIENT_TYPE_AWORK ,   CLIENT_TYPE_SAFEAPP
     */
    private static native int nativeInitSfCore(int sdkVersion, int clientType, String saveLogDir);
}
