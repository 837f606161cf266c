/*
 * Provides static helpers: Crypto-based encryption and decryption of strings and byte arrays,
 * locating and creating the .easyapp_directory folder, extracting host and port from a URL,
 * resolving implicit intents, comparing dotted versions, looking up packages and computing MD5 hex
 * digests. Most helpers catch failures and signal them through the return value (null, an empty
 * string or an empty array). toExplicitIntent and compare instead throw on bad arguments
 * or non-numeric version parts.
 */
package com.garsadex.ssl.vpn.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.ssl.safeapp.SafeAppVpnManager;
import com.garsadex.ssl.vpn.VpnComponentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public class VersionUtils {
    public static String decodeValue(String strSecret) {
        try {
            // Uses a built-in key and expects strSecret as hex text, which is turned into bytes
            // before stream decryption; any failure is logged and returns an empty string.
            final Crypto crypto = new Crypto("CRYPTO_KEY_PLACEHOLDER");
            final byte[] bytes = Crypto.hexToBytes(strSecret);
            final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            crypto.decryptStream(bais, baos);
            return baos.toString();
        } catch (Exception e) {
            Log.error("Common", "decrypt fail", e);
            return "";
        }
    }

    /**
     * Counterpart of encrypt, paired with it by PasswordStorage. Returns null for a null
     * input or key, and otherwise the decoded text re-encoded as UTF-8 bytes.
     */
    public static byte[] decrypt(byte[] strSecret, String key) {
        if (strSecret == null || key == null) {
            return null;
        }
        Crypto crypto = new Crypto(key);
        String test = crypto.decodeFromString(strSecret);
        byte[] decryptedBytes = null;
        try {
            decryptedBytes = test.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decryptedBytes;
    }

    /**
     * Encodes the bytes with Crypto.encodeToString and converts that hex text back into raw bytes.
     * Any exception is printed and gives null, which callers must check.
     */
    public static byte[] encrypt(byte[] strSecret, String key) {
        if (strSecret == null || key == null) {
            return null;
        }
        byte[] encryptedBytes = null;
        String test = null;
        try {
            Crypto crypto = new Crypto(key);
            test = crypto.encodeToString(strSecret);
            encryptedBytes = Crypto.hexToBytes(test);
        } catch (Exception e) {
            System.out.print("encrypt string failed!");
            e.printStackTrace();
        }
        return encryptedBytes;
    }

    /**
     * Plain text becomes bytes in the platform default charset. An empty or null input or key
     * returns an empty array, as does any encryption failure, so these cases look the same to the
     * caller.
     */
    public static byte[] encryptString(String strSecret, String key) {
        if (TextUtils.isEmpty(strSecret) || TextUtils.isEmpty(key)) {
            return new byte[0];
        }

        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(strSecret.getBytes());
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final Crypto crypto = new Crypto(key);
            crypto.encryptStream(bais, baos);

            return baos.toByteArray();
        } catch (Exception e) {
            Log.error("Common", "encrypt fail", e);
        }

        return new byte[0];
    }

    /**
     * Stream-decrypts with the given key and converts the output using the platform default
     * charset. A null array or any failure is logged and returns an empty string.
     */
    public static String decryptToString(byte[] strSecrets, String key) {
        try {
            final Crypto crypto = new Crypto(key);
            final ByteArrayInputStream bais = new ByteArrayInputStream(strSecrets);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            crypto.decryptStream(bais, baos);
            return baos.toString();
        } catch (Exception e) {
            Log.error("Common", "decrypt fail", e);
            return "";
        }
    }

    /**
     * Lowercase digits indexed by nibble value, used by toHexString.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f'};

    public static File getEasyappDir() {
        File dir = getSdcardDir();
        // From API level 30 the folder lives in the app's internal files directory; below that it
        // stays on external storage, the same place getSdcardDir returns.
        if (Build.VERSION.SDK_INT >= 30) {
            dir = new File(HookedApplication.getInstance().getFilesDir(), ".easyapp_directory");
        }
        return dir;
    }

    public static File getSdcardDir() {
        File sdCardDir = Environment.getExternalStorageDirectory();
        File dir = new File(sdCardDir, ".easyapp_directory");
        return dir;
    }

    /**
     * Folder of the lock configuration of an isolated app: the shared .easyapp_directory.
     */
    public static File getExternalConfigDir() {
        return getEasyappDir();
    }

    /**
     * Folder the imported client certificates are kept in, created when missing; null when it
     * cannot be made.
     */
    public static String getCertDirectory() {
        File dir = new File(HookedApplication.getInstance().getFilesDir(), "cert");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.error("Common", "can not create cert directory");
            return null;
        }
        return dir.getAbsolutePath();
    }

    public static String getCertDir() {
        return getCertDirectory();
    }

    /**
     * Where certificates to import are looked for: the external storage, or null when it is not
     * mounted.
     */
    public static String getCertPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Whether the PKCS#12 certificate at certPath opens with password.
     */
    public static boolean checkCertPassword(String certPath, String password) {
        if (TextUtils.isEmpty(certPath)) {
            return false;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(certPath);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password == null ? new char[0] : password.toCharArray());
            return true;
        } catch (Exception e) {
            Log.error("Common", "check cert password failed", e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    public static String getSharedDirPath() {
        return getEasyappDir().getAbsolutePath();
    }

    public static String getSharedDir() {
        String state = Environment.getExternalStorageState();
        // Returns null whenever external storage is not mounted, even on API 30 and above, where
        // the folder itself is internal. mkdir creates only the last level, so the parent must
        // already exist.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Log.error("Common", "No support external storeage!");
            return null;
        }
        File sdCardDir = getEasyappDir();
        if (!sdCardDir.exists()) {
            sdCardDir.mkdir();
        }

        return sdCardDir.getAbsolutePath();
    }

    public static boolean isSafeAppValueSet(String keyName, String described) {
        String value = SafeAppVpnManager.getInstance().lookupCertSubject(keyName, described);
        // A null or empty subject from lookupCertSubject counts as not set.
        return !(value == null || value.equals(""));
    }

    public static String normalizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The input is trimmed and lower-cased first, so the returned host is always lowercase.
        final String smallUrl = url.trim().toLowerCase(Locale.ENGLISH);

        final String realUrl;
        if (smallUrl.startsWith("http://") || smallUrl.startsWith("https://")) {
            realUrl = smallUrl;
        } else {
            realUrl = "https://" + smallUrl;
        }
        try {
            final URL urlObject = new URL(realUrl);
            final String host = urlObject.getHost();
            int port = urlObject.getPort();
            if (port < 0) {
                port = 443;
            }
            return buildAddress(host, port);
        } catch (MalformedURLException e) {
            Log.error("Common", "normalizeUrl failed", e);
        }
        return null;
    }

    public static String buildAddress(String host, int port) {
        return host + ":" + port;
    }

    /**
     * Server id of a VPN address: its host and port, as normalizeUrl gives them.
     */
    public static String getServerId(String vpnAddress) {
        return normalizeUrl(vpnAddress);
    }

    public static String getServerId(String host, int port) {
        return buildAddress(host, port);
    }

    public static String describeBundle(Bundle bundle) {
        // A null bundle and an empty bundle get the markers null and empty. Otherwise each key
        // becomes an indented key=value line inside braces.
        if (bundle == null) {
            return "null";
        }

        if (bundle.isEmpty()) {
            return "empty";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        for (String key : bundle.keySet()) {
            sb.append("  ").append(key).append("=").append(bundle.get(key)).append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    public static Intent toExplicitIntent(Context context, Intent intent, VpnComponentType type) {
        // Resolves the intent against installed components and pins it to a match. The intent
        // passed in is modified in place and also returned.
        if (context == null || intent == null || type == null) {
            throw new IllegalArgumentException("context, intent and type cannot be null");
        }

        String pkgName = null;
        String className = null;
        final PackageManager pm = context.getPackageManager();
        switch (type) {
            case ACTIVITY: {
                final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
                if (resolveInfos != null && !resolveInfos.isEmpty()) {
                    // When several components match, only the first ResolveInfo is used.
                    pkgName = resolveInfos.get(0).activityInfo.packageName;
                    className = resolveInfos.get(0).activityInfo.name;
                }
                break;
            }
            case SERVICE: {
                final List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, 0);
                if (resolveInfos != null && !resolveInfos.isEmpty()) {
                    pkgName = resolveInfos.get(0).serviceInfo.packageName;
                    className = resolveInfos.get(0).serviceInfo.name;
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unexpected type: " + type);
        }
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(className)) {
            // The package is cleared so that the component set next is the only restriction left
            // on the target.
            intent.setPackage(null);
            intent.setComponent(new ComponentName(pkgName, className));
        } else {
            // When nothing resolves, the intent is returned unchanged and only a warning is
            // logged.
            Log.warn("Common", "makeIntentExplicitly failed");
        }

        return intent;
    }

    public static int compare(String pluginVersion, String appPluginVersion) {
        // Equal strings, including both null, return 0 at once. Otherwise both must be non-null
        // and every compared part must parse as an int, or an exception is thrown.
        if (TextUtils.equals(pluginVersion, appPluginVersion)) {
            return 0;
        }

        String pv[] = pluginVersion.split("\\.");
        String apv[] = appPluginVersion.split("\\.");

        // Parts are compared numerically up to the shorter length, so 1.2.10 against 1.2.9 gives 1
        // at the third part.
        int count = (apv.length > pv.length) ? pv.length : apv.length;
        int i = 0;

        while (i < count) {
            int v1 = Integer.parseInt(pv[i]);
            int v2 = Integer.parseInt(apv[i]);
            if (v1 == v2) {
                i++;
                continue;
            }
            return v1 < v2 ? -1 : 1;
        }
        // With an equal common prefix the longer version wins, so 1.2 against 1.2.0 gives -1.
        if (pv.length < apv.length) {
            return -1;
        } else if (pv.length == apv.length) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Returns null instead of throwing when the package is not installed.
     */
    public static PackageInfo getPackageInfoSafe(Context context, String aPackageName, int flags) {
        PackageManager pkgManager = context.getApplicationContext().getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pkgManager.getPackageInfo(aPackageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo;
    }

    /**
     * Returns 32 lowercase hex characters, or null only if MD5 is unavailable.
     */
    public static String md5Hex(final byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input);
            return toHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.error("Common", "WTF, no md5 algorithm", e);
        }
        return null;
    }

    public static String toHexString(final byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // Masking after the shift drops sign extension: byte 0xAB (-85) gives nibbles 10 and
            // 11, written as ab.
            sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            sb.append(HEX_DIGITS[b & 0x0f]);
        }

        return sb.toString();
    }

}
