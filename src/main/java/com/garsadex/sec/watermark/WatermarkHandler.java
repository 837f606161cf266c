/*
 * Delivers watermark messages on the main thread and holds the manager only weakly.
 */
package com.garsadex.sec.watermark;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.ref.WeakReference;

class WatermarkHandler extends Handler {
    private WeakReference managerRef;

    public WatermarkHandler(WatermarkManager watermarkManager) {
        // Bound to the main looper, so handleWatermarkMessage, which touches views, runs on the UI
        // thread whichever thread sent the message.
        super(Looper.getMainLooper());
        this.managerRef = new WeakReference(watermarkManager);
    }

    @Override
    public void handleMessage(Message msg) {
        WatermarkManager watermarkManager = (WatermarkManager) managerRef.get();
        if(watermarkManager == null) {
            Log.warn("WatermarkManager", "handleMessage failed, reason: watermarkManager is null");
            return;
        }
        switch (msg.what) {
            // Code 1 is the one sendWatermarkEnabled uses; every other code is dropped.
            case 1:
                watermarkManager.handleWatermarkMessage(msg);
                break;
            default:
                break;
        }
    }
}
