/*
 * Keeps one shared lock model, a bitmap cache and a lazily made watcher for the app.
 * setAppContext2 must run before the first getInstance, because the holder builds the instance
 * during class initialization and the constructor throws while no context is set. updateLock
 * rebuilds the model only when the mode or level changes.
 */
package com.garsadex.ssl.safeapp;

import android.content.Context;

import com.garsadex.activitylock.LockConfigManager;
import com.garsadex.activitylock.model.EditableLockModel;
import com.garsadex.activitylock.model.LegacyWorkLockModel;
import com.garsadex.activitylock.model.LocalLockModel;
import com.garsadex.activitylock.model.LockModel;
import com.garsadex.activitylock.model.WorkLockModel;
import com.garsadex.awork.WorkConfig;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.vpn.common.CharsetConstants;
import com.garsadex.ssl.vpn.utils.BitmapCache;
import com.garsadex.watcher.SafeComponentWatcher;

public final class ActivityLockManager implements CharsetConstants {
    ActivityLockManager() {
        if (appContext == null)
            throw new IllegalStateException("MUST call setAppContext() first");

        scaler = new BitmapCache(0.33333334f);
    }

    private static Context appContext;

    public static void setAppContext2(Context context) {
        // A null argument is ignored and any earlier context is kept.
        if (context != null)
            appContext = context;
    }

    public static ActivityLockManager getInstance() {
        return ActivityLockManagerHolder.instance;
    }

    private int lastMode = 0, lastLevel = 0;

    public void updateLock(final WorkConfig t1Config, int mode, int level) {
        // Returns early only when a model exists and both mode and level match the last call;
        // level is used only for this check.
        if (lock != null && mode == lastMode && level == lastLevel) return;

        final SafeConfig cfg = SafeConfigManager.getInstance().getConfig();
        if (mode != 0) {
            // A non-zero mode reads t1Config, so it must not be null then; version 2 or higher
            // gives the work model, and lower gives the legacy one.
            if (t1Config.getWorkVersion().activityLockVersion >= 2)
                lock = new WorkLockModel(t1Config);
            else
                lock = new LegacyWorkLockModel(appContext, cfg, t1Config);
        }
        else {
            lock = new LocalLockModel(cfg, LockConfigManager.getInstance());
        }
        lastMode = mode;
        lastLevel = level;
    }

    private EditableLockModel lock;
    private SafeComponentWatcher helper;
    private final BitmapCache scaler;

    /**
     * Returns the same object as getLock, typed as the read-only base.
     */
    public LockModel getLockBase() {
        return lock;
    }

    public EditableLockModel getLock() {
        return lock;
    }

    public BitmapCache getScaler() {
        return scaler;
    }

    /**
     * Built once, from the first non-null context passed; later arguments are ignored, and null is
     * returned until then.
     */
    public SafeComponentWatcher getHelper(Context appContext2) {
        if (helper == null && appContext2 != null)
            helper = new SafeComponentWatcher(appContext2);
        return helper;
    }
}
