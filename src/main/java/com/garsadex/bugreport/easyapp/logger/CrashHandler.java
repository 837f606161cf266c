/*
 * Runs as the default uncaught-exception handler installed by Log.init: it writes a crash log into
 * Log.crashLogDir, trims it, passes the throwable to the handler Log.init replaced, then ends the
 * process. The log is a logcat dump, or the stack trace written directly when the dump yields no
 * non-empty file. It reads Log's package-private processName, crashLogDir and fileDateFormat, so
 * Log.init must have set up the directories first.
 */
package com.garsadex.bugreport.easyapp.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    public CrashHandler() {

    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        assert Log.processName != null;

        BufferedWriter output = null;

        try {
            Log.error("Log", Log.processName + " has crashed.", throwable);

            String crashFileName;
            String crashLogDirPathString;
            String processNameSafe = Log.processName.replace(':', '-');

            crashLogDirPathString = Log.crashLogDir;
            String format = Log.fileDateFormat.format(new Date());
            // For process com.example.app:push, names look like
            // crash-com.example.app-push--<yyyyMMdd-HHmmss>.log. The leading text matches the
            // prefix Log.cleanCrashLogs uses to prune old logs.
            crashFileName = "crash-" + processNameSafe.replace(':', '-') + "--" + format + ".log";


            if (Log.writeLogcatFile(crashLogDirPathString, crashFileName)) { // success
            } else { // fall back
                Log.warn("Log", "writeCrashLog failed.");
                File file = new File(crashLogDirPathString + crashFileName);

                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        Log.error("Log", "file " + file.getAbsolutePath() + " create failed.");
                        // System.exit does not return, so on this path the finally block and the
                        // previous default handler are skipped.
                        System.exit(-1);
                        return;
                    }
                }

                try {
                    output = new BufferedWriter(new FileWriter(file));

                    output.write(Log.stackTraceToString(throwable));
                    output.flush();
                    Log.info("Log", "output.write");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 25 * 1024 = 25600; truncateFile keeps the file's last 25600 bytes, the newest part
            // of the dump.
            Log.truncateFile(crashLogDirPathString, crashFileName, 25 * 1024); // keep 25k
        } catch (Exception e) {
            try {
                Log.error("Log", "uncaughtException. ", e);
            } catch (Exception e1) {
                e1.printStackTrace();
                e.printStackTrace();
            }
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.callDefaultHandler(thread, throwable);
        }

        System.exit(-1);
    }

}
