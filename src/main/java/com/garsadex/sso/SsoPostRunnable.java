/*
 * Captures a JSON payload and a bitmap, then passes both to the monitor's postUiInfo when run.
 */
package com.garsadex.sso;

import android.graphics.Bitmap;

import org.json.JSONObject;

class SsoPostRunnable implements Runnable {

    final SsoMonitor monitor;
    final JSONObject json;
    final Bitmap bitmap;

    SsoPostRunnable(SsoMonitor monitor, JSONObject json, Bitmap bitmap) {
        this.monitor = monitor;
        this.json = json;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        this.monitor.postUiInfo(this.json, this.bitmap);
    }
}
