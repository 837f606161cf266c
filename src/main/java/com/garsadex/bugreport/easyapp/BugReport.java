/*
 * Loads the native library once when the class is first used, then starts the logger and,
 * optionally, native crash capture. initAll must run Log.init before Breakpad, because Log.init
 * sets the crash directory that is handed over. If storage is unmounted that directory stays null
 * and startBreakpad only logs. Any exception along the way is printed and swallowed.
 */
package com.garsadex.bugreport.easyapp;

import android.content.Context;
import android.util.Log;

import com.garsadex.bugreport.easyapp.breakpad.BreakpadUtils;

public class BugReport {
    static {
        Log.i("BugReport", "static initializer: loadlibrary");
        // Runs once per class load, so the library is loaded before any static method here runs.
        System.loadLibrary("garsadex_bugreport");
    }

    // Calling this triggers the static initializer, which loads the native library.
    public static void logLoadLibrary() {
        Log.d("BugReport", "loadLibrary() called");
    }

    public static void init(Context context, String logRootDir) {
        initAll(context, logRootDir, true);
    }

    public static void initAll(Context context, String logRootDir, boolean withBreakpad) {
        com.garsadex.bugreport.easyapp.logger.Log.info("BugReport", "initAll");

        try {
            com.garsadex.bugreport.easyapp.logger.Log.init(context, logRootDir);
            String crashLogDir = com.garsadex.bugreport.easyapp.logger.Log.getCrashLogDir();

            if (withBreakpad) {
                com.garsadex.bugreport.easyapp.logger.Log.info("BugReport", "initBreakpad");
                BreakpadUtils.startBreakpad(crashLogDir, com.garsadex.bugreport.easyapp.logger.Log.getProcessName(context).replace(':', '-'));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
