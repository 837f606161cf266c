/*
 * Keeps lock and resource-timeout settings in a flat string map that is saved to an encrypted XML
 * file. init chooses the file path and derives the crypto key and file-name salt from the app
 * signature. loadConfig and saveConfig move the map to and from the file through VersionUtils
 * encryption and XmlToMapParser. The query methods read keys such as LockPassword,
 * AuthFailedTimes, LastAppHiddenTime and the resource access values. loadConfig, saveConfig,
 * startTimer, isPasswordLocked and getRemainingLockTime do nothing useful until init has run.
 * startTimer seeds the resource times, then polls the auth service every 5 seconds through
 * ResourceTimeTask and ResourceTimeHandler.
 */
package com.garsadex.activitylock;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.safeapp.GarsadexAuthForward;
import com.garsadex.ssl.vpn.VpnAuthenticator;
import com.garsadex.ssl.vpn.common.SignatureUtils;
import com.garsadex.ssl.vpn.common.TimeoutConstants;
import com.garsadex.ssl.vpn.common.VersionUtils;
import com.garsadex.ssl.vpn.common.XmlToMapParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

public class LockConfigManager {
    /**
     * Package-visible so ResourceTimeTask can poll it; set in init and needed non-null by
     * startTimer.
     */
    VpnAuthenticator authService = null;
    /**
     * loadConfig may replace this map with the parser's map; put, get and clear act on whichever
     * map is current.
     */
    private Map configMap = new HashMap();
    /**
     * Non-null only while the resource poll runs; startTimer will not start a second one.
     */
    private Timer timer = null;

    private boolean initialized = false;
    private String lockConfigPath;
    /**
     * True from the constructor, so isResourceExpired checks even before init.
     */
    private boolean resourceCheckEnabled;

    /**
     * Both values come from the app signature in init: cryptoKey encrypts the file, and fileSalt
     * goes into the file name.
     */
    private String cryptoKey;
    private String fileSalt;

    public static LockConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    LockConfigManager() {
        this.resourceCheckEnabled = true;
    }

    /**
     * Without force, only the first call has any effect. With force, the path, key and flags are
     * worked out again and the in-memory map is emptied, so loadConfig must follow to read saved
     * values back.
     */
    public void init(Context context, String configAppName, boolean isAppIsolated, boolean enbaleResourceCheck, boolean force, VpnAuthenticator authService) {
        if (this.initialized && !force) return;

        this.resourceCheckEnabled = enbaleResourceCheck;
        this.authService = authService;
        File configDir = new File(context.getFilesDir(), ".easyapp_directory");
        // Isolated apps use the external config directory, but only when external storage is
        // mounted; otherwise the private files directory stays.
        if (isAppIsolated && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            configDir = VersionUtils.getExternalConfigDir();
        }
        // Anything at the path that is not a directory is deleted so the directory can be created.
        if (!configDir.isDirectory()) {
            configDir.delete();
            configDir.mkdirs();
        }

        this.cryptoKey = SignatureUtils.getSignatureMd5(context);
        this.fileSalt =  SignatureUtils.getSignatureKeyHash(context);
        // The file name comes from the config app name and the signature-based salt, and then gets
        // the _EXT suffix.
        String sanitizedConfigAppName = GarsadexAuthForward.generateFileName(configAppName, this.fileSalt);
        String lockConfigFileName =  sanitizedConfigAppName + "_EXT";
        File lockConfigFile = new File(configDir, lockConfigFileName);
        this.lockConfigPath = lockConfigFile.getAbsolutePath();
        if (this.configMap != null) {
            this.configMap.clear();
        }
        this.initialized = true;
    }

    public void put(String key, String value) {
        this.configMap.put(key, value);
    }

    /**
     * Returns def only when the key is missing or mapped to null; an empty string is returned as
     * is.
     */
    public String get(String key, String def) {
        String value = (String)this.configMap.get(key);
        if (value != null) return value; else return def;
    }

    public void clear() {
        this.configMap.clear();
    }

    /**
     * Reads the whole file, decrypts it with cryptoKey and parses the XML; the map is replaced
     * only when a LockConfig map is found.
     */
    public void loadConfig() {
        if (!this.initialized) {
            Log.info("EasyApp.Lock.Config", "LockConfigManager not init yet");
            return;
        } else if (!new File(this.lockConfigPath).exists()) {
            Log.info("EasyApp.Lock.Config", "lockConfigFile is not exists");
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(this.lockConfigPath);
            int len;
            byte[] buf = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = in.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            buf = baos.toByteArray();
            byte[] decryptData = VersionUtils.decrypt(buf, this.cryptoKey);
            // A null decrypt result keeps the current map; a parse without a LockConfig map
            // empties it.
            if (decryptData != null) {
                // Decodes with the platform default charset; saveConfig encodes with the same
                // default.
                String xmlStr = new String(decryptData);
                Map xmlMap = XmlToMapParser.parse2(xmlStr);
                if (xmlMap != null && xmlMap.containsKey("LockConfig") && (xmlMap.get("LockConfig") instanceof Map)) {
                    // The parsed map becomes the live map, so later put calls change it directly.
                    this.configMap = (Map)xmlMap.get("LockConfig");
                } else {
                    this.configMap.clear();
                }
            }
        } catch (Exception e) {
            Log.error("EasyApp.Lock.Config", "load config fail", e);
        } finally {
            if (in != null) {
                closeQuietly(in);
            }
        }
    }

    /**
     * Writes each entry as a child element of LockConfig, then encrypts the whole document and
     * overwrites the file.
     */
    public void saveConfig() {
        if (!this.initialized) {
            Log.info("EasyApp.Lock.Config", "LockConfigManager not init yet");
            return;
        }
        StringBuilder stringBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<LockConfig>\n");

        Iterator<Map.Entry> itr = this.configMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> entry = itr.next();
            // Keys become tag names unescaped, so they must be valid XML names; only values pass
            // through escape, and a null value is written as the text null.
            stringBuilder.append("<").append(entry.getKey()).append(">")
                    .append(XmlToMapParser.escape(String.valueOf(entry.getValue())))
                    .append("</").append(entry.getKey()).append(">\n");
        }
        stringBuilder.append("</LockConfig>");

        FileOutputStream out = null;
        try {
            byte[] encryptData = stringBuilder.toString().getBytes();
            encryptData = VersionUtils.encrypt(encryptData, this.cryptoKey);
            // If encryption fails, the file on disk is left unchanged.
            if (encryptData == null) {
                Log.error("EasyApp.Lock.Config", "encrypt lock config failed");
                return;
            }
            // FileOutputStream truncates the existing file before the write.
            out = new FileOutputStream(this.lockConfigPath);
            out.write(encryptData);
        } catch(Exception e) {
            Log.error("EasyApp.Lock.Config", "save lock config failed", e);
        } finally {
            if (out != null) {
                closeQuietly(out);
            }
        }

    }

    /**
     * Locked means a non-empty LockPassword and fewer than 5 failed attempts, e.g. 4 is still
     * locked and 5 is not. A non-numeric AuthFailedTimes throws, because parseInt is not guarded
     * here.
     */
    public boolean isPasswordLocked() {
        if (!this.initialized) return false;
        String lockPwd = get("LockPassword", null);
        int failedTimes = Integer.parseInt(get("AuthFailedTimes", "0"));
        return !TextUtils.isEmpty(lockPwd) && (failedTimes < 5);
    }

    public boolean isLockTimeout() {
        // Zero remaining time counts as timed out.
        return (getRemainingLockTime() <= 0L);
    }

    /**
     * Milliseconds left before the lock times out, negative once it has passed; Long.MAX_VALUE
     * when not initialized or when the stored time cannot be parsed.
     */
    public long getRemainingLockTime() {
        if (!this.initialized) {
            return Long.MAX_VALUE;
        }

        long curTime, lastHiddenTime;
        try {
            curTime = System.currentTimeMillis();
            lastHiddenTime = Long.parseLong(get("LastAppHiddenTime", "0"));
            // If the in-memory time already looks expired, the file is reloaded and read again, so
            // a newer hidden time saved to the file still counts.
            if (curTime - lastHiddenTime > TimeoutConstants.LOCK_TIMEOUT_MILLIS) {
                loadConfig();
                String lastHiddenTimeStr = get("LastAppHiddenTime", "0");
                lastHiddenTime = Long.parseLong(lastHiddenTimeStr);
            }
            Log.info("EasyApp.Lock.Config", "now: " + curTime + ", lastHiddenTime: " + lastHiddenTime);
        } catch (Exception e) {
            Log.info("EasyApp.Lock.Config", "get last app hidden time failed");
            return Long.MAX_VALUE;
        }

        // For example, with a timeout of 60000, a hidden time of 1000 and now at 31000, this
        // returns 30000.
        return lastHiddenTime + TimeoutConstants.LOCK_TIMEOUT_MILLIS - curTime;
    }

    /**
     * Times here are in seconds, not milliseconds: last access 100, period 30 and now 131 give 31
     * > 30, which is expired, while now 130 is not. With no stored values both default to 0, so
     * any positive current time reports expired. A parse error reports not expired.
     */
    public boolean isResourceExpired() {
        if (!this.resourceCheckEnabled) return false;

        try {
            long prevTime, newPeriod, curTime;
            prevTime = Long.parseLong(get("ResourceLastAccessTime", "0"));
            newPeriod = Long.parseLong(get("ResourceValidityPeriod", "0"));
            curTime = System.currentTimeMillis() / 1000L;

            Log.debug("EasyApp.Lock.Config", "prev: " + prevTime + ", timeout: " + newPeriod + ", curr: " + curTime);
            return (curTime - prevTime > newPeriod);
        } catch (Exception e) {
            Log.error("EasyApp.Lock.Config", "parse session time failed", e);
            return false;
        }
    }

    /**
     * Starts at most once while a timer exists. It stores now as the access time and the service's
     * period, saves them, then polls every 5 s starting at once; it needs init to have set a
     * non-null authService.
     */
    public void startTimer() {
        if (!this.initialized || !this.resourceCheckEnabled || this.timer != null) {
            return;
        }
        put("ResourceLastAccessTime", Long.toString(System.currentTimeMillis() / 1000L));
        put("ResourceValidityPeriod", Long.toString(this.authService.getResValidityPeriod()));
        saveConfig();

        // java.util.Timer runs the task on its own thread; the handler built here delivers the
        // results to this thread's looper.
        this.timer = new Timer();
        ResourceTimeHandler handler = new ResourceTimeHandler(this);
        // ResourceTimeTask reads ResourceLastAccessTime when it is constructed, so it must be
        // created after the put above.
        this.timer.schedule(new ResourceTimeTask(this, handler), 0L, 5000L);
    }

    public void stopTimer() {
        if (this.timer != null) {
            // The field is cleared after cancelling so a later startTimer can create a new timer.
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * Swallows close errors so the cleanup in finally blocks does not hide the result.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception localException){}
    }
}
