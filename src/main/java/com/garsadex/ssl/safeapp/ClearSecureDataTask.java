/*
 * Runnable that defers clearSecureDataNow on the manager, with the stored context, to whichever
 * thread runs it.
 */
package com.garsadex.ssl.safeapp;

import android.content.Context;

class ClearSecureDataTask implements Runnable {
    final CryptoFilesManager manager;
    final Context context;

    ClearSecureDataTask(CryptoFilesManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        manager.clearSecureDataNow(this.context);
    }
}
