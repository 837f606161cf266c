/*
 * Static logger that tags each message with its caller's class, method and source line and hands
 * it to native code, dropping messages below a threshold level. init should run once early in the
 * process. It records the process name and, when a default uncaught-exception handler already
 * exists, puts a CrashHandler in front of it. Then, if external storage is mounted, it builds the
 * process and crash directories under the root, restores the saved level, opens the native log
 * file and prunes old crash files. Crash-file pruning and crash log capture run ls, rm and logcat
 * as child processes.
 */
package com.garsadex.bugreport.easyapp.logger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Log {
    // Minimum priority that is written, using android.util.Log constants (VERBOSE 2 up to ERROR
    // 6). It is INFO until init replaces it with the saved value.
    private static int level = android.util.Log.INFO;
    private static String newline = "\n";
    // Set by init; CrashHandler and the crash-file prefixes read it, so they need init to have
    // run.
    static String processName = null;

    /*
    1. 初始化
    init()

    建议在进程最开始调用。

    2. 写日志
    error("","");
    warn("","");
    info("","");
    debug("","");

    3. 输出日志等级
    setLevel() 可修改日志等级。 修改会保存在配置文件中，

    getSavedLevel() 可获取之前保存的日志等级（可获得上次修改的等级）。
       */
    private static String packageName = null;
    private static int pid = -1;
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    // Year-first, zero-padded fields make crash file names sort chronologically when compared as
    // strings, which cleanOldFiles relies on.
    static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA);
    private static String processLogDir = null;
    // Ends with '/', so callers append a file name directly. It stays null if init returned before
    // setting up directories.
    static String crashLogDir = null;
    private static String baseLogDir = null;
    // Set only at the end of init. An early return for unmounted storage leaves it false, so a
    // later call runs init again.
    private static boolean initialized = false;

    // The handler that was installed before CrashHandler, kept so a crash is still passed on to
    // it.
    private static Thread.UncaughtExceptionHandler defaultHandler = null;

    static void callDefaultHandler(Thread t, Throwable e) {
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }


    // Repeat calls after a completed init return at once. An empty root throws
    // IllegalArgumentException before any state changes.
    public static void init(Context context, String logRootDir) {
        if (initialized) {
            return;
        }

        if (TextUtils.isEmpty(logRootDir)) {
            throw new IllegalArgumentException("logrootdir is empty.");
        }

        pid = android.os.Process.myPid();

        processName = getProcessName(context);
        packageName = context.getPackageName();
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping an existing CrashHandler stops a repeated init from storing it as
        // defaultHandler, which would make callDefaultHandler call back into CrashHandler. When no
        // default handler exists, none is installed.
        if (defaultUncaughtExceptionHandler != null && !(defaultUncaughtExceptionHandler instanceof CrashHandler)) {
            defaultHandler = defaultUncaughtExceptionHandler;
            android.util.Log.i("Log", "handler:"+defaultUncaughtExceptionHandler+" "+defaultUncaughtExceptionHandler.getClass().getName());

            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }

        newline = System.getProperty("line.separator");

        // 获取 sd 卡状态
        String sdcardState = Environment.getExternalStorageState();

        // Without mounted external storage, the directories and native log file are not set up,
        // the level stays at its default, and crashLogDir stays null.
        if (!sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            error("Log", "no sdcard.");
            return;
        }

        try {
            String processNameSafe = processName.replace(':', '-');

            // With root R, logs go to R/garsadex/ with process and crash subdirectories. The
            // process log for com.example.app:push is named com.example.app-push.log.
            baseLogDir = Log.getLogBaseDir(logRootDir);
            processLogDir = baseLogDir + "/process/";
            crashLogDir = baseLogDir + "/crash/";
            String logFilePath = processLogDir + processNameSafe + ".log";
            logFilePath = logFilePath.replace(':', '_');
            level = getSavedLevel(context);
            initLogFile(logFilePath, 0);
            setLogLevel(level);
            cleanCrashLogs();
            cleanCrashDumps();
            logDeviceInfo();
        } catch (Exception e) {
            error("Log", "", e);
        }
        info("Log", "log init finish");

        initialized = true;
    }

    public static String getLogBaseDir(String logRootDir) {
        return logRootDir + "/garsadex/";
    }

    public static String formatMessage(String msg, StackTraceElement trace) {
        String className = trace.getClassName();
        String simpleClassName = className.substring(className.lastIndexOf('.') + 1);
        String methodName = trace.getMethodName();
        int lineNumber = trace.getLineNumber();

        return  String.format(Locale.CHINA, "[%s:%s:%d] %s", simpleClassName, methodName, lineNumber, msg);
    }

    // True only when logcat produced a non-empty file; CrashHandler uses this to decide whether to
    // write the stack trace itself.
    static boolean writeLogcatFile(String dir, String fileName) {
        String path = dir + "/" + fileName;
        return writeLogcat(path);
    }

    // Keeps only the last keepBytes bytes of dir/fileName. The file is renamed to a tmp_<millis>
    // file, its tail is copied into a fresh file at the original path, and the temporary file is
    // deleted. For a 30000-byte file with keepBytes 25600, reading starts at byte 4400 and 25600
    // bytes are copied; a file at or under the limit is left as is.
    static void truncateFile(String logDirPath, String fileName, int keepBytes) throws IOException {
        String path = logDirPath + "/" + fileName;
        long maxLen = keepBytes;

        File logFile = new File(path);

        long logLen = logFile.length();
        if (logLen <= maxLen) {
            return;
        }

        String tmpPath = logDirPath + "/" + "tmp_" + System.currentTimeMillis();
        File tmpFile = new File(tmpPath);
        logFile.renameTo(tmpFile);

        File dstFile = new File(path);
        if (!dstFile.exists()) {
            dstFile.createNewFile();
        }

        RandomAccessFile randomAccessFile = new RandomAccessFile(tmpPath, "r");

        long needLen = randomAccessFile.length();
        long pos = needLen - maxLen;
        if (pos < 0) {
            pos = 0;
        }
        randomAccessFile.seek(pos);

        byte[] readBuf = new byte[1024];
        int readLen;
        FileOutputStream fos = new FileOutputStream(dstFile);

        while ((readLen = randomAccessFile.read(readBuf)) != -1) {
            fos.write(readBuf, 0, readLen);
        }
        fos.flush();
        fos.close();

        randomAccessFile.close();

        if (tmpFile.exists()) {
            tmpFile.delete();
        }
    }

    // Lists crashLogDir with ls, keeps names with the given prefix and suffix, and when there are
    // more than savedItemCount deletes the surplus with rm, starting from the smallest name.
    // Because names carry a yyyyMMdd-HHmmss stamp, the smallest names are the oldest: with 12
    // matching logs and savedItemCount 10, the first two after sorting are removed. Failures are
    // logged, never thrown.
    private static void cleanOldFiles(String prefix, String suffix, int savedItemCount) {
        if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(suffix)) {
            error("Log", "args is null.");
            return;
        }

        if (!(new File(crashLogDir).isDirectory())) {
            return;
        }

        Process process;
        InputStreamReader resReader;

        int exitCode = -1;

        try {
            String[] command = {"ls", crashLogDir};
            process = Runtime.getRuntime().exec(command);

            StringBuilder stringBuilder = new StringBuilder();
            resReader = new InputStreamReader(process.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(resReader);
            int read;
            char[] buffer = new char[1024];
            try {
                while ((read = bufferedReader.read(buffer)) != -1) {
                    stringBuilder.append(buffer, 0, read);
                }
            } finally {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    error("Log", "reader close failed.", e);
                }
            }
            // The output is read fully before waitFor, so ls cannot block on a full pipe while
            // this thread waits for it to exit.
            process.waitFor();

            exitCode = process.exitValue();
            process.destroy();
            if (exitCode == 0) {
                String string = stringBuilder.toString();
                String[] filenames = string.split("\n");

                if (filenames == null || filenames.length < 1) {
                    info("Log", "filenames is empty.");
                    return;
                }

                List<String> logFiles = new ArrayList<>();

                for (String temp : filenames) {
                    if (temp.startsWith(prefix) && temp.endsWith(suffix)) {
                        logFiles.add(temp);
                    }
                }

                int size = logFiles.size();
                info("Log", suffix + " file list size:" + size);


                if (size > savedItemCount) {
                    Collections.sort(logFiles, new StringComparator());

                    int itemsToClean = size - savedItemCount;
                    info("Log", "clear " + itemsToClean + " " + suffix + " file.");
                    for (int i = 0; i < itemsToClean; i++) {
                        try {
                            // crashLogDir ends with '/', so appending the listed name gives the
                            // full path.
                            String[] fileToDelete = {"rm", crashLogDir + logFiles.get(i)};
                            Process rmProcess = Runtime.getRuntime().exec(fileToDelete);
                            try {
                                rmProcess.waitFor();
                            } finally {
                                rmProcess.destroy();
                            }
                        } catch (IOException | InterruptedException e) {
                            error("Log", "delete " + suffix + " file failed.", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            error("Log", "get " + suffix + " list failed.", e);
        }

        // Also reached when an exception struck before exitValue, since exitCode then keeps its
        // initial -1.
        if (exitCode != 0) {
            error("Log", "ls exec failed." + "exitcode:" + exitCode);
        }
    }

    // The prefix has the same crash-<process>-- form CrashHandler uses, so only this process's
    // logs are counted; the 10 newest are kept.
    private static void cleanCrashLogs() {
        String prefix = "crash-" + processName.replace(':', '-') + "--";
        cleanOldFiles(prefix, ".log", 10);
    }

    // Same prefix with .dmp, keeping 5 files. Dumps of other processes are untouched because the
    // prefix includes this process name.
    private static void cleanCrashDumps() {
        String prefix = "crash-" + processName.replace(':', '-') + "--";
        cleanOldFiles(prefix, ".dmp", 5);
    }

    private static void logDeviceInfo() {
        String deviceInfo = getDeviceInfo();
        info("Log", "deviceInfo:" + deviceInfo);
    }

    public static String getDeviceInfo() {
        return String.format("" +
                        "Android version: %s(%s), API: %d\n" +
                        "Manufacturer:    %s\n" +
                        "Model:           %s\n" +
                        "Product:         %s\n" +
                        "ID:              %s\n" +
                        "Board/CPU:       %s/%s\n",
                android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.INCREMENTAL, android.os.Build.VERSION.SDK_INT,
                android.os.Build.MANUFACTURER,
                android.os.Build.MODEL, android.os.Build.PRODUCT, android.os.Build.ID, android.os.Build.BOARD, android.os.Build.CPU_ABI);
    }

    // Deletes any existing file first so logcat -f writes a fresh dump; -d dumps the current
    // buffer and exits, so waitFor returns. Success is judged by the file existing with non-zero
    // length, not by logcat's exit code. Exceptions are logged rather than thrown.
    private static boolean writeLogcat(String path) {
        try {

            File logFile = new File(path);
            if (logFile.exists()) {
                logFile.delete();
            }

            String[] cmd = {"logcat", "-d", "-v", "threadtime", "-f", path};
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
        } catch (Exception e) {
            error("Log", "writeLogcat failed.", e);
        }
        File dstFile = new File(path);
        if (dstFile.exists() && dstFile.length() > 0) {
            return true;
        }
        return false;
    }

    // Clamps to VERBOSE..ERROR (9 becomes ERROR 6, 0 becomes VERBOSE 2) and applies the level to
    // both the Java filter and native code. It then persists the level with apply, which writes
    // asynchronously.
    public static void setLevel(Context context, int level) {
        if (level < android.util.Log.VERBOSE) {
            level = android.util.Log.VERBOSE;
        }

        if (level > android.util.Log.ERROR) {
            level = android.util.Log.ERROR;
        }
        Log.level = level;

        setLogLevel(level);
        SharedPreferences preferences = context.getSharedPreferences("Log.Level", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Log.last.Level", level);
        editor.apply();
    }

    // Returns WARN when nothing has been saved, so a fresh install drops info and debug messages
    // until setLevel lowers the level.
    public static int getSavedLevel(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Log.Level", Context.MODE_PRIVATE);
        if (!preferences.contains("Log.last.Level")) {
            return android.util.Log.WARN;
        }

        return preferences.getInt("Log.last.Level", android.util.Log.WARN);
    }

    // Returns the same text printStackTrace prints, including causes. A null throwable gives a
    // fixed placeholder instead of throwing.
    public static String stackTraceToString(Throwable t) {
        if (t == null) {
            return "unknown exception";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        t.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    private static native boolean initLogFile(String path, int cleanThreadNum);

    private static native void nativeLog(int level, String tag, String msg);

    private static native void setLogLevel(int level);

    public static String getCrashLogDir() {
        return crashLogDir;
    }

    // Finds the running-process entry whose pid equals this process's pid and returns its name, or
    // null when none matches.
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public static void error(String tag, String msg) {
        if (level > android.util.Log.ERROR) return;
        // Index 0 is this method's own frame, so index 1 is the caller whose class, method and
        // line formatMessage records.
        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.ERROR, tag, msg);
    }

    // msg is a String.format pattern. A call whose third argument is a Throwable binds to the
    // Throwable overload instead, because fixed-arity methods are chosen before varargs ones.
    public static void error(String tag, String msg, Object... a) {
        if (level > android.util.Log.ERROR)
            return;
        msg = String.format(msg, a);
        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.ERROR, tag, msg);
    }

    public static void error(String tag, String desc, Throwable throwable) {
        if (level > android.util.Log.ERROR) {
            return;
        }

        String msg = desc + "\n" + stackTraceToString(throwable);
        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.ERROR, tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (level > android.util.Log.WARN) {
            return;
        }
        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.WARN, tag, msg);
    }

    public static void warn(String tag, String msg, Object... a) {
        if (level > android.util.Log.WARN)
            return;
        msg = String.format(msg, a);
        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.WARN, tag, msg);
    }

    public static void warn(String tag, String desc, Throwable throwable) {
        if (level > android.util.Log.WARN) {
            return;
        }

        String msg = desc + "\n" + stackTraceToString(throwable);
        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.WARN, tag, msg);
    }

    public static void info(String tag, String msg) {
        if (level > android.util.Log.INFO) {
            return;
        }

        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.INFO, tag, msg);
    }

    public static void info(String tag, String msg, Object... a) {
        if (level > android.util.Log.INFO)
            return;
        msg = String.format(msg, a);

        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.INFO, tag, msg);
    }

    public static void info(String tag, String desc, Throwable throwable) {
        if (level > android.util.Log.INFO) {
            return;
        }

        String msg = desc + "\n" + stackTraceToString(throwable);
        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.INFO, tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (level > android.util.Log.DEBUG) {
            return;
        }

        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg, Object... a) {
        if (level > android.util.Log.DEBUG)
            return;
        msg = String.format(msg, a);

        StackTraceElement element = new Throwable().getStackTrace()[1];
        msg = formatMessage(msg, element);
        nativeLog(android.util.Log.DEBUG, tag, msg);
    }

    // Unlike the other methods, this adds no caller location and takes the level as given, so any
    // int not below the threshold is passed straight to native code.
    public static void log(int logLevel, String tag, String msg) {
        if (level > logLevel)
            return;
        nativeLog(logLevel, tag, msg);
    }
}
