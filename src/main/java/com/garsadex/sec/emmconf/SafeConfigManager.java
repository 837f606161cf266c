/*
 * Process-wide holder of the parsed EMM configuration and local communication settings, read from
 * SharedConfig under "emmconf.data" and "localCommunicationInfo.data". initialize must run first,
 * because it stores the context the loaders use and does the first load. Each parsed value has its
 * own lock, and a new parse replaces the current value only on success, so a failed parse keeps
 * the last good value. Communication info is also reloaded on read whenever the stored file's
 * modification time changes.
 */
package com.garsadex.sec.emmconf;

import android.content.Context;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.vpn.client.service.storage.config.SharedConfig;

import java.io.File;

public class SafeConfigManager {
    private Context context;

    private File confDir = null;

    private boolean initialized = false;

    private Object emmConfLock = new Object();

    private EmmConfInfo emmConf;

    private Object communicationLock = new Object();

    private LocalCommunicationInfo localCommunicationInfo;

    private long communicationInfoTimestamp = 0;

    /**
     * Later calls return true at once and ignore their context. This also returns true when the
     * directory cannot be created; that failure is only logged.
     */
    public boolean initialize(Context context) {
        if (initialized)
            return true;

        this.context = context;

        SharedConfig.init(context);

        // The directory sits under the parent of the app's files directory, beside that directory.
        confDir = new File(context.getFilesDir().getParentFile(), ".garsadex/conf");
        if (!confDir.exists()) {
            if (confDir.mkdirs()) {
                Log.info("[emmconf]SafeConfigManager", "create inner safe conf dir success!");
            } else {
                Log.info("[emmconf]SafeConfigManager", "create inner safe conf dir failed! dir:" + confDir);
            }
        }

        loadEmmConf(context);
        initialized = true;

        return true;
    }

    public File getConfDir() {
        return confDir;
    }

    /**
     * Null until a parse has succeeded.
     */
    public EmmConfInfo getEmmConf() {
        synchronized (emmConfLock) {
            return emmConf;
        }
    }

    /**
     * Checks the stored file before returning, so callers see updates written since the last call.
     */
    public LocalCommunicationInfo getLocalCommunicationInfo() {
        refreshCommunicationInfo();
        synchronized (communicationLock) {
            return localCommunicationInfo;
        }
    }

    /**
     * Parsing inside the lock means readers see either the old config or the new one, never one in
     * progress.
     */
    public boolean parseEmmConf(String emmconfJson) {
        synchronized (emmConfLock) {
            EmmConfInfo newEmmConf = EmmConfInfo.parse(emmconfJson);
            if (newEmmConf == null) {
                Log.warn("[emmconf]SafeConfigManager", "parseEmmConf failed! emmconfJson:" + emmconfJson);
                return false;
            }
            emmConf = newEmmConf;
            return true;
        }
    }

    public boolean parseCommunicationInfo(String communicationInfoJson) {
        synchronized (communicationLock) {
            LocalCommunicationInfo newLocalCommunication = LocalCommunicationInfo.parse(communicationInfoJson);
            if (newLocalCommunication == null) {
                Log.warn("[emmconf]SafeConfigManager", "parseCommunicationInfo failed! communicationInfoJson:" + communicationInfoJson);
                return false;
            }
            localCommunicationInfo = newLocalCommunication;
            return true;
        }
    }

    private void loadEmmConf(Context context) {
        String emmconfJson = SharedConfig.read(context, "emmconf.data");
        if (!parseEmmConf(emmconfJson)) {
            Log.warn("[emmconf]SafeConfigManager", "load emmconf failed! emmconf:" + emmconfJson);
        }
        if (!loadCommunicationInfo()){
            Log.warn("[emmconf]SafeConfigManager", "loadCommunicationInfo failed!");
        }
    }

    // Reloads the communication info only when its stored file has changed.
    private void refreshCommunicationInfo() {
        long lastModifiedTime = SharedConfig.getLastModified(context, "localCommunicationInfo.data");
        // The timestamp starts at 0, so the first check after initialize reloads once if the file
        // has a nonzero modification time, even though initialize already loaded it. The timestamp
        // is updated before loading, so a failed load is not retried until the file changes again.
        if (communicationInfoTimestamp != lastModifiedTime) {
            communicationInfoTimestamp = lastModifiedTime;
            loadCommunicationInfo();
        }
    }

    private boolean loadCommunicationInfo() {
        String communicationInfoJson = SharedConfig.read(context, "localCommunicationInfo.data");
        boolean result = parseCommunicationInfo(communicationInfoJson);
        if (!result) {
            Log.warn("[emmconf]SafeConfigManager", "load communicationInfoJson failed! communicationInfoJson:" + communicationInfoJson);
        }
        return result;
    }

    public static SafeConfigManager getInstance() {
        return SafeConfigManagerHolder.instance;
    }
}
