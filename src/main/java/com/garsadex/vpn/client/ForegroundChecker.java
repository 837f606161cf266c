package com.garsadex.vpn.client;

import android.app.Application;
import android.content.Context;

import com.garsadex.ssl.vpn.common.AppFrontMonitor;

/**
 * Starts watching whether the app is in the foreground: AppFrontMonitor follows the app's
 * activities from then on.
 */
public class ForegroundChecker {

    private static final ForegroundChecker INSTANCE = new ForegroundChecker();

    public static ForegroundChecker getInstance() {
        return INSTANCE;
    }

    public void startWork(Context context) {
        AppFrontMonitor.getInstance().init((Application) context.getApplicationContext());
    }
}
