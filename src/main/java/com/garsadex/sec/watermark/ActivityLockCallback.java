/*
 * On each return to the foreground, prunes collected watermark references and re-reads the
 * watermark config; background events are ignored.
 */
package com.garsadex.sec.watermark;

class ActivityLockCallback implements com.garsadex.activitylock.ForegroundListener {
    final WatermarkManager manager;
    ActivityLockCallback(WatermarkManager manager) {
        this.manager = manager;
    }

    @Override
    public void onForeground() {
        manager.removeStaleViews();
        manager.updateWatermark();
    }

    @Override
    public void onBackground() {
        // ignored
    }
}
