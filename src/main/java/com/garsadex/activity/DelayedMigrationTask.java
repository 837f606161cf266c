/*
 * Waits one second and then runs the crypto file data conversion and migration. It then stops the
 * given timer and posts ShowRetryDialogTask to the line-select handler to offer a restart.
 */
package com.garsadex.activity;

import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.ssl.safeapp.CryptoFilesManager;

import java.util.Timer;

class DelayedMigrationTask implements Runnable {
    final EasyappUtil util;
    final Timer timer;

    DelayedMigrationTask(EasyappUtil util, Timer timer) {
        this.util = util;
        this.timer = timer;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        CryptoFilesManager.getInstance().doConVersionDataAndMigrate(HookedApplication.getInstance().getBaseContext());
        timer.cancel();
        // Purge drops the tasks just cancelled from the timer's queue.
        timer.purge();
        // Posting hands the dialog work to the handler's thread instead of showing it from this
        // runnable's thread.
        util.lineSelectHandler.post(new ShowRetryDialogTask(this));
    }
}
