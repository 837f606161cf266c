/*
 * Default uncaught-exception handler that logs the failure, starts ToastThread outside isolated
 * processes and pauses the crashing thread. It then hands the throwable to the handler it
 * replaced, or kills the process when there was none.
 */
package com.garsadex.classloaderhook;

import android.content.Context;
import android.os.Process;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.process.ProcessUtil;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The handler that was the default before this one was installed; it may be null.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    final Context context;

    public CrashHandler(Context ctx, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = ctx;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.warn("CrashHandler", "UnHandledException");
        e.printStackTrace();
        // Runs before delegation, so the two-second pause happens before the previous handler
        // takes over.
        showCrashToastAndExit();

        if (null != defaultHandler) {
            defaultHandler.uncaughtException(t, e);
        }
        else {
            // Without a previous handler, the process is ended here instead of leaving only the
            // crashed thread dead.
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    /**
     * Only logs, and outside isolated processes starts ToastThread and sleeps for 2 seconds; an
     * interrupt just cuts the wait short, and ending the process is left to uncaughtException.
     */
    private void showCrashToastAndExit() {
        Log.info("CrashHandler", "showToastAndExit");
        if (!ProcessUtil.isIsolatedProcess()) {
            new ToastThread(this).start();
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ignore) {
            }
        }
    }
}
