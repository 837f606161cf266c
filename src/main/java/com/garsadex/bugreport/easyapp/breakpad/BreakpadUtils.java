/*
 * Checks the crash directory and process name, turns every ':' into '-' (the same substitution
 * used for crash file names), and passes both to native init. A null argument is logged and
 * nothing starts.
 */
package com.garsadex.bugreport.easyapp.breakpad;

public class BreakpadUtils {

    public static void startBreakpad(String path, String processName) {
        if (path == null) {
            com.garsadex.bugreport.easyapp.logger.Log.error("java_BreakpadUtils", "path is null.");
            return;
        }

        if (processName == null) {
            com.garsadex.bugreport.easyapp.logger.Log.error("java_BreakpadUtils", "processName is null.");
            return;
        }

        if (processName.contains(":")) {
            processName = processName.replace(':', '-');
        }

        init(path, processName);
    }

    private static native void init(String path, String processName);
}
