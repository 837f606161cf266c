package com.garsadex.process;

import android.os.Build;
import android.os.Process;

public final class ProcessUtil {

    /** Isolated processes run with app ids in this range (Process.FIRST/LAST_ISOLATED_UID). */
    private static final int FIRST_ISOLATED_UID = 99000;
    private static final int LAST_ISOLATED_UID = 99999;
    private static final int PER_USER_RANGE = 100000;

    private ProcessUtil() {
    }

    /**
     * True when this process is an isolated one (such as an isolated service process).
     */
    public static boolean isIsolatedProcess() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Process.isIsolated();
        }
        int appId = Process.myUid() % PER_USER_RANGE;
        return appId >= FIRST_ISOLATED_UID && appId <= LAST_ISOLATED_UID;
    }
}
