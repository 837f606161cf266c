/*
 * Java side of the sauth_forward native library: most public methods call a native twin with false
 * as the last argument and map a 0 result to true. Static callbacks and SmsRegetThread post
 * Messages to the static mHandler, which CallbackHandler runs on the main looper and hands to the
 * delegates. init must come before any callback is delivered and before initFileName, since it
 * creates mHandler and mPublicKey. mHandler and the delegates are changed under the class lock.
 * vpnSessionCallback and doLoginSession keep the session as an encrypted file in a shared
 * directory.
 */
package com.garsadex.ssl.safeapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.auth.LoginResult;
import com.garsadex.auth.SessionManager;
import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.Crypto;
import com.garsadex.ssl.vpn.common.DeviceIdStorageManager;
import com.garsadex.ssl.vpn.common.IoUtils;
import com.garsadex.ssl.vpn.common.SignatureUtils;
import com.garsadex.ssl.vpn.common.VersionUtils;
import com.garsadex.ssl.vpn.common.VpnCommonUtils;
import com.garsadex.ssl.vpn.common.ValueStore;
import com.garsadex.sso.AuthInfo;
import com.garsadex.sso.SsoFetcher;
import com.garsadex.sso.SsoInfoSnapshot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressLint("HandlerLeak")
public class GarsadexAuthForward {

    private static final String TAG = "GarsadexAuthForward";

    /**
     * While this is null, vpnSessionCallback returns an empty string.
     */
    protected static GarsadexAuthForward instance;

    /**
     * One static handler serves every instance; init creates it, unInit and vpnQuit clear it, and
     * each poster checks it again under the class lock.
     */
    protected static Handler mHandler;
    /**
     * These codes must match the cases in CallbackHandler and the literal 4 in SmsRegetThread.
     */
    private static final int MSG_AUTH_RESULT_CALLBACK = 1;
    private static final int MSG_RND_CODE_CALLBACK = 2;
    private static final int MSG_RELOGIN_RESULT_CALLBACK = 3;
    private static final int MSG_REGET_SMS_CALLBACK = 4;

    /**
     * Operation codes for the session methods: 0 reads the stored session, 1 writes it.
     */
    private static final int OPT_TYPE_GET = 0;
    private static final int OPT_TYPE_SET = 1;

    /**
     * Set by init; it seeds the session file name and is the key for encrypting and decrypting the
     * session.
     */
    protected String mPublicKey = null;
    /**
     * Null until initFileName runs; before that, doLoginSession fails inside its try block and
     * returns an empty string.
     */
    protected String mFileName = null;

    /**
     * Volatile because CallbackHandler reads the delegates on the main thread without the class
     * lock.
     */
    protected volatile com.garsadex.ssl.vpn.AuthKeys mDelegate = null;

    protected volatile com.garsadex.ssl.vpn.DataDelegate mRandCodeDelegate = null;

    protected boolean mIsLoggedIn = false;
    protected com.garsadex.ssl.vpn.ReloginDelegate mReloginDelegate = null;

    static {
        // Loaded when the class is initialized, so the native methods resolve before any instance
        // exists.
        System.loadLibrary("sauth_forward");
    }

    public static void initNativeEnvironment(String sdkVersion) {
        nEnvInit(sdkVersion);
    }
    
    protected native static void nEnvInit(String sdkVersion); 

    protected GarsadexAuthForward() {
    }

    public void init(Context context, com.garsadex.ssl.vpn.AuthKeys delegate) {
        synchronized (GarsadexAuthForward.class) {
            mDelegate = delegate;
            // The main looper makes delegate calls run on the UI thread, whichever thread posted
            // them.
            mHandler = new CallbackHandler(this, Looper.getMainLooper());
            mPublicKey = SignatureUtils.getSignatureKeyHash(context);
        }
    }

    public void unInit() {
        synchronized (GarsadexAuthForward.class) {
            mDelegate = null;
            mRandCodeDelegate = null;
            if (mHandler != null) {
                // Dropping all queued messages keeps callbacks that were already posted from
                // reaching delegates after teardown.
                mHandler.removeCallbacksAndMessages(null);
            }
            mHandler = null;
        }
    }

    public void setDelegateExt(com.garsadex.ssl.vpn.DataDelegate delegateExt) {
        synchronized (GarsadexAuthForward.class) {
            mRandCodeDelegate = delegateExt;
        }
    }

    protected void initFileName(String userName) {
        synchronized (GarsadexAuthForward.class) {
            // Reads mPublicKey, so init must run first; before that, the text null is hashed in
            // its place.
            mFileName = generateFileName(userName, mPublicKey);
        }
    }

    /**
     * MD5-hashes userName followed by publickey, using default-charset bytes, and keeps the first
     * 16 hex characters, so the same user and key always give the same name; returns null if MD5
     * is unavailable.
     */
    public static String generateFileName(String userName, String publickey) {
        String srcStr = userName + publickey;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(srcStr.getBytes());
            byte[] md5Code = md.digest();
            return Crypto.bytesToHex(md5Code).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wrappers of this kind pass false as the last native argument and count only a native result
     * of 0 as success.
     */
    public boolean vpnInit(long pServerAddr, int nServerPort) {
        return nVpnInit(pServerAddr, nServerPort, false) == 0;
    }

    protected native int nVpnInit(long pServerAddr, int nServerPort,
                                  boolean safeName);

    public void initNetworkHook(Context context) {
        garsadexHook(Build.VERSION.SDK_INT);
    }

    private native int garsadexHook(int target_version);

    public boolean setLoginParam(String pAccount, String pPwd) {
        return nSetLoginParam(pAccount, pPwd, false) == 0;
    }

    protected native int nSetLoginParam(String pAccount, String pPwd,
                                        boolean safeName);

    public boolean vpnLogin(int nIsShowRnd) {
        return nVpnLogin(nIsShowRnd, false) == 0;
    }

    protected native int nVpnLogin(int nIsShowRnd, boolean safeName);

    public boolean vpnCancelLogin() {
        return nVpnCancelLogin(false) == 0;
    }

    protected native int nVpnCancelLogin(boolean safeName);

    public boolean vpnLogout() {
        return nVpnLogout(false) == 0;
    }

    protected native int nVpnLogout(boolean safeName);

    public boolean vpnQuit() {
        // Clearing under the lock makes later callbacks find no handler; messages already queued
        // still run, but their auth, random-code and SMS cases now find null delegates.
        synchronized (GarsadexAuthForward.class) {
            mDelegate = null;
            mRandCodeDelegate = null;
            mHandler = null;
        }
        return vpnReset();
    }

    /**
     * Runs the native quit without touching the delegates or the handler.
     */
    public boolean vpnReset() {
        return nVpnQuit(false) == 0;
    }

    protected native int nVpnQuit(boolean safeName);

    public int vpnQueryStatus() {
        return nVpnQueryStatus(false);
    }

    protected native int nVpnQueryStatus(boolean safeName);

    public int vpnGetRndCode() {
        return nVpnGetRndCode(false);
    }

    protected native int nVpnGetRndCode(boolean safeName);

    public String vpnGeterr() {
        return nVpnGeterr(false);
    }

    protected native String nVpnGeterr(boolean safeName);

    public String vpnGetVersion() {
        return nVpnGetVersion(false);
    }

    protected native String nVpnGetVersion(boolean safeName);

    public static void vpnCallback(final int result, final int authType,
                                   final String note) {
        Log.info("GarsadexAuthForward", "vpnCallback result:" + result + "==authType:"
              + authType + "==note:" + note);
        // Unlocked early exit; the check is repeated under the lock because unInit or vpnQuit may
        // clear the handler in between.
        if (mHandler == null) {
            Log.error("GarsadexAuthForward", "mHandler == null");
            return;
        }

        SsoInfoSnapshot ssoInfo = null;
        // SSO info is fetched only for result 2 with authType 20, and only when AuthInfo.get()
        // returns one; the fetch runs on the calling thread, and otherwise the result carries
        // null.
        if (result == 2 && authType == 20) {
            AuthInfo authinfo = AuthInfo.get();
            if (authinfo != null) {
                ssoInfo = new SsoFetcher().fetchSsoInfo(authinfo);
            }
        }

        final LoginResult loginResult = new LoginResult(ssoInfo, note != null ? note : "");

        synchronized (GarsadexAuthForward.class) {
            if (mHandler != null) {
                Message msg = Message.obtain();
                msg.what = MSG_AUTH_RESULT_CALLBACK;
                msg.arg1 = result;
                msg.arg2 = authType;
                msg.obj = loginResult;
                mHandler.sendMessage(msg);
            }
        }
    }

    public static void reloginCallback(final int result, int flags) {
        if (mHandler == null) {
            return;
        }
        // CallbackHandler ignores arg1 and arg2 for this code and only calls onRelogin.
        synchronized (GarsadexAuthForward.class) {
            if (mHandler != null) {
                Message msg = Message.obtain();
                msg.what = MSG_RELOGIN_RESULT_CALLBACK;
                msg.arg1 = result;
                msg.arg2 = flags;
                mHandler.sendMessage(msg);
            }
        }
    }

    public static void vpnRndCodeCallback(byte[] rndCode) {
        if (mHandler == null) {
            return;
        }
        synchronized (GarsadexAuthForward.class) {
            if (mHandler != null) {
                Message msg = Message.obtain();
                msg.what = MSG_RND_CODE_CALLBACK;
                // The array is passed as msg.obj, and CallbackHandler casts it back to byte[] for
                // onData.
                msg.obj = rndCode;
                mHandler.sendMessage(msg);
            }
        }
    }

    public static String vpnSessionCallback(int operation, String sessionid) {
        Log.info("GarsadexAuthForward", "vpnSessionCallback");
        if (instance == null)
            return "";

        // The read or write runs under the class lock, so it is serialized with vpnGetEnableMam
        // and the other locked methods.
        synchronized (GarsadexAuthForward.class) {
            if (instance == null) {
                Log.error("GarsadexAuthForward", "Instance not initial!");
                return "";
            }

            // For login type 0, a set without MAM enabled natively blanks the id, so the file is
            // left empty and the call returns an empty string.
            if (WorkConfig.getInstance().getLoginType() == 0
                && operation == OPT_TYPE_SET && instance.nGetEnableMam() != 1) {
                Log.debug("GarsadexAuthForward", "can not find EMM License, clear session");
                sessionid = "";
            }

            String session = instance.doLoginSession(operation, sessionid);
            Log.info("GarsadexAuthForward", "doLoginSession: return sessionIdEmpty=" + TextUtils.isEmpty(session));

            // Only a set that stored an id broadcasts: setting abc returns abc and broadcasts,
            // while an empty id returns an empty string and does not.
            if (operation == OPT_TYPE_SET && !TextUtils.isEmpty(session)) {
                SessionManager.getInstance().broadcastSessionChanged();
            }
            if (operation == OPT_TYPE_GET) {
                Log.debug("GarsadexAuthForward", "get session: sessionIdEmpty=" + TextUtils.isEmpty(session));
            } else {
                Log.debug("GarsadexAuthForward", "set session: sessionIdEmpty=" + TextUtils.isEmpty(sessionid));
            }

            return session;
        }
    }

    // Reads (operation 0) or writes (operation 1) the encrypted session shared between apps.
    public String doLoginSession(int operation, String sessionid) {
        Log.info("GarsadexAuthForward", "doLoginSession: " + operation + ", sessionEmpty=" + TextUtils.isEmpty(sessionid));
        // Without this value, both operations return an empty string.
        String dir_name = (String) ValueStore.getInstance().getOrDefault("Settings_SharedDir", null);
        if (dir_name == null)
            return "";

        File fdir = new File(dir_name);
        // A plain file at the directory path is deleted so the directory can be made.
        if (fdir.exists() && !fdir.isDirectory()) {
            fdir.delete();
        }

        // A read with no directory gives an empty string; a write makes only the last path level,
        // and if that fails, the exception is caught below.
        if (!fdir.exists()) {
            if (operation == OPT_TYPE_GET) {
                return "";
            }
            fdir.mkdir();
        }

        FileInputStream fileinputstream = null;
        FileOutputStream fileoutputstream = null;
        byte[] data;
        try {
            File sessionFile = new File(fdir, mFileName);
            if (operation == OPT_TYPE_GET) {
                if (!sessionFile.exists()) {
                    return "";
                }

                fileinputstream = new FileInputStream(sessionFile);

                // available() is taken as the length and read in one call; an empty file reads 0
                // or -1 bytes, which gives an empty string.
                int len = fileinputstream.available();
                data = new byte[len];

                if (fileinputstream.read(data) > 0) {
                    // Decrypted with mPublicKey and decoded with the default charset, matching how
                    // the set path encodes.
                    data = VersionUtils.decrypt(data, mPublicKey);

                    String sessionId = new String(data);
                    return sessionId;
                } else {
                    Log.error("GarsadexAuthForward", "Read shared session failed!");
                    return "";
                }
            }

            if (OPT_TYPE_SET == operation) {
                // Opening the stream first creates or truncates the file, so a failed encrypt
                // leaves it empty.
                fileoutputstream = new FileOutputStream(sessionFile);
                // A null or empty id leaves an empty file, which the get path reads back as an
                // empty string, and this branch falls through to the final return.
                if ("".equals(sessionid) || sessionid == null) {
                    sessionFile.delete();
                    sessionFile.createNewFile();
                } else {
                    byte[] newSession = null;
                    newSession = sessionid.getBytes();
                    newSession = VersionUtils.encrypt(newSession, mPublicKey);
                    // The plain id is returned, and vpnSessionCallback uses it to decide whether
                    // to broadcast.
                    fileoutputstream.write(newSession);
                    return sessionid;
                }
            }
        } catch (Exception e) {
            Log.error("GarsadexAuthForward", "read/write session failed", e);
        } finally {
            IoUtils.closeQuietly((InputStream) fileinputstream);
            IoUtils.closeQuietly((OutputStream) fileoutputstream);
        }

        // Reached by a set with an empty id, by any caught failure, and by operations other than 0
        // and 1.
        return "";
    }

    public int vpnGetEnableMam() {
        synchronized (GarsadexAuthForward.class) {
            // A stored shared session counts as MAM enabled (1); only when there is none is the
            // native value asked for.
            String sessionId = doLoginSession(0, null);
            if ("".equals(sessionId) || sessionId == null) {
                return nGetEnableMam();
            } else {
                return 1;
            }
        }
    }

    protected native static void nSetEnableMam(boolean isMam);

    private native int nGetEnableMam();

    public void vpnRegetSmsCode() {
        // The native call runs on a new thread, and its result arrives later as message 4, handled
        // by mDelegate.onStatusChanged.
        new SmsRegetThread(this).start();
    }

    protected native int nRegetSmsCode();

    /**
     * Parses the native text as a decimal int; null or unparsable text gives -1, so 30 gives 30
     * but 30s gives -1.
     */
    public int vpnGetSmsCountdown() {
        String cd = nGetSmsCountdown();
        if (cd == null) {
            return -1;
        }
        int ret = -1;
        try {
            ret = Integer.parseInt(cd);
        } catch (Exception e) {

        }
        return ret;
    }

    private native String nGetSmsCountdown();

    public String vpnGetSmsPhoneNumber() {
        return nGetSmsPhoneNum();
    }

    private native String nGetSmsPhoneNum();

    public boolean getSmsIsStillValid() {
        String str = nGetSmsIsStillValid();

        Log.debug("GarsadexAuthForward", "SmsIsStillValid: " + str);
        // Only text that reads 1 after trimming is valid, so " 1 " is true, while null, empty, 0
        // and anything else are false.
        if (str == null || "".equals(str)) {
            return false;
        } else if ("1".equals(str.trim())) {
            return true;
        } else if ("0".equals(str)) {
            return false;
        } else {
            return false;
        }
    }

    private native String nGetSmsIsStillValid();

    public String vpnGetPastAuthEmm() {
        return nGetPastAuthEmm();
    }

    private native String nGetPastAuthEmm();

    public String getChallengeMsg() {
        return nGetChallengeMsg();
    }

    private native String nGetChallengeMsg();

    public long vpnGetResLastAccessTime() {
        return nGetResLastAccessTime();
    }

    private native long nGetResLastAccessTime();

    public long vpnGetResValidityPeriod() {
        return nGetResValidityPeriod();
    }

    private native long nGetResValidityPeriod();

    public static void vpnSetUserType(int flag) {
        nVpnSetUserType(flag);
    }
    

    private static native void nVpnSetUserType(int type);

    /**
     * The port is a signed short, so values above 32767 arrive negative; for example, 50000 cast
     * to short is -15536.
     */
    public static boolean canConnectTo(String host, short port) {
        return nCanConnectTo(host, port);
    }

    private static native boolean nCanConnectTo(String host, short port);

    /**
     * Both paths are made absolute, and a null argument throws before the native call.
     */
    public static boolean symlink(File oldFile, File newFile) {
        return nSymlink(oldFile.getAbsolutePath(), newFile.getAbsolutePath());
    }

    private static native boolean nSymlink(String oldFile, String newFile);

    /**
     * Acts only for login type 1 and needs both the URL and twfId; a malformed URL is logged and
     * nothing reaches the native side.
     */
    public static void updateVpnInfoFromWorkConfigIfNeeded() {
        WorkConfig config = WorkConfig.getInstance();
        if (config.getLoginType() != 1)
            return;

        String vpnUrl = config.getVpnUrl();
        String twfId = config.getTwfid();
        if (TextUtils.isEmpty(vpnUrl) || TextUtils.isEmpty(twfId)) {
            Log.warn("GarsadexAuthForward", "vpnUrl or twfId is empty");
            return;
        }

        long serverAddr;
        int serverPort = 443;
        try {
            URL URL = new URL(vpnUrl);
            serverAddr = VpnCommonUtils.ipv4ToLong(URL.getHost());
            // getPort gives -1 when the URL names no port, which falls back to 443, while an
            // explicit 8443 is kept.
            serverPort = URL.getPort();
            if (serverPort < 0) {
                serverPort = 443;
            }
        } catch (MalformedURLException e) {
            Log.error("GarsadexAuthForward", "invalid url: " + vpnUrl);
            return;
        }

        nUpdateVpnInfo(serverAddr, serverPort, twfId);
    }

    public static void syncLocalHardId(int type, String hardwareId) {
        DeviceIdStorageManager.getInstance().syncLocalHardId(type, hardwareId);
    }

    public static native void nUpdateVpnInfo(long proxy, int serverPort, String twfId);

    protected native void nClearAuthInfo();

    protected native String getCertSubject(String password, String cloudSign);

    public static native int setLanguage(String lang);

    protected String vpnGetHardwareId() {
    	return "xxxxx|xxxxx|xxxxx";
    }

    protected native String nVpnGetResultCode(boolean string);

    public static native void nSetNetworkForwardEnabled(boolean enabled);

    public static native String nVpnNeedRndCode(boolean dump);

    public static native void nNotifySessionChanged();
}
