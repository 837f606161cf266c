package com.garsadex.vpn.client.service.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * The VPN client's log: formats a line with its caller and hands it to the adapter that the
 * application sets (HookedApplication sets LogAdapter), or to logcat before one is set.
 */
public class SafeLog {
    private static volatile LogPrinter printer;

    public static void setLogAdapter(LogPrinter adapter) {
        printer = adapter;
    }

    /** Folder of the log files on external storage, one per package. */
    public static String getLogPath(Context context) {
        return new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/log").getPath();
    }

    public static void debug(String tag, String msg, Object... args) {
        print(Log.DEBUG, tag, msg, args, null);
    }

    public static void info(String tag, String msg, Object... args) {
        print(Log.INFO, tag, msg, args, null);
    }

    public static void warn(String tag, String msg, Object... args) {
        print(Log.WARN, tag, msg, args, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        print(Log.WARN, tag, msg, null, t);
    }

    public static void error(String tag, String msg, Object... args) {
        print(Log.ERROR, tag, msg, args, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        print(Log.ERROR, tag, msg, null, t);
    }

    private static void print(int priority, String tag, String msg, Object[] args, Throwable t) {
        String text = args == null || args.length == 0 ? msg : String.format(msg, args);
        if (t != null) text += "\n" + Log.getStackTraceString(t);
        LogPrinter p = printer;
        if (p == null) {
            Log.println(priority, tag, text);
            return;
        }
        // the caller of debug/info/warn/error: two frames above this one
        StackTraceElement[] trace = new Throwable().getStackTrace();
        p.println(priority, tag, p.format(text, trace.length > 2 ? trace[2] : null));
    }
}
