/*
 * Static entry points that reset the activity lock or open a lock or auth screen.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.awork.AworkManager;
import com.garsadex.awork.WorkConfig;
import com.garsadex.ssl.safeapp.ActivityLockManager;

public class LockLauncher {
    /**
     * Both methods reset the lock; they differ only in the flag passed to setEnabled first: false
     * here and true below.
     */
    public static void startLockScreen() {
        ActivityLockManager.getInstance().getLock().setEnabled(false).reset();
    }

    public static void startLockScreenWithoutCheck() {
        ActivityLockManager.getInstance().getLock().setEnabled(true).reset();
    }

    public static void startLockOrAuth(AworkManager authLauncher, Activity activity) {
        // Any login type other than 0 hands off to the auth launcher; type 0 opens LockActivity
        // with auth type 0.
        if (WorkConfig.getInstance().getLoginType() != 0) {
            authLauncher.launchAuth(activity);
        } else {
            Intent intent = new Intent(activity, LockActivity.class);
            intent.putExtra("EasyApp.Lock.AuthType", 0);
            activity.startActivity(intent);
        }
    }
}
