/*
 * Handler that, on a message whose what is 291, moves a LockPageView to the confirm step. It
 * clears and re-enables the grid, shows the confirm hint, and sets failedAttempts to 1 so
 * PatternEntryListener compares the next pattern.
 */
package com.garsadex.activitylock.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.garsadex.ssl.vpn.common.LocaleResources;

import java.lang.ref.WeakReference;

class DelayedUnlockHandler extends Handler {
    private WeakReference pageRef;

    public DelayedUnlockHandler(LockPageView view) {
        pageRef = new WeakReference(view);
    }

    @Override
    public void handleMessage(Message msg) {
        LockPageView theView = (LockPageView) pageRef.get();

        // The page is held weakly, so a message that arrives after the page has been collected is
        // dropped.
        if (theView == null)
            return;

        if (msg.what == 291) {
            theView.patternView.clearPattern();
            theView.statusText.setText(LocaleResources.resources.confirmPatternHint);
            theView.statusText.setTextColor(Color.WHITE);
            theView.patternView.setEnabled(true);
            theView.failedAttempts = 1;
        }
    }

}
