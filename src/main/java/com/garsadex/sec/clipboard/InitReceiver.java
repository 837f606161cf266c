/*
 * Handles the reply to this app's startup request for the secure clipboard. It copies the first
 * reply's clip, source package and newest-slot marker into the shared service state, then picks
 * the clip that pastes will see.
 */
package com.garsadex.sec.clipboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sec.intentcheck.IsolateEvent;
import com.garsadex.sec.intentcheck.IsolatePolicy;

class InitReceiver extends BroadcastReceiver {

    final SecureClipboardService service;

    InitReceiver(SecureClipboardService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the first reply counts; once a secure clip is held, later replies are ignored.
        if (service.mHasSecureClip || intent == null) {
            return;
        }

        service.mHasSecureClip = true;
        service.clipDataSlots[1] = SecureClipboardService.getClipDataFromIntent(intent);
        service.mLatestCopiedSecureApp = SecureClipboardService.getPackageNameFromIntent(intent);
        // A reply without this extra keeps the current value.
        service.mLatest = intent.getIntExtra("extra_latest", service.mLatest);
        Log.info("SecureClipboardServiceV29", "Clipboard Init Done,mLatest: " + service.mLatest + ",mLatestCopiedSecureApp: " + service.mLatestCopiedSecureApp);
        // Value 1 means the secure slot is newer than the system one. Only then, and only with
        // flag 8, does the pasted clip change, to a replacement when IsolatePolicy reports the
        // source app isolated for paste-in.
        if (service.mLatest == 1) {
            if ((service.flags & 8) != 0) {
                if (IsolatePolicy.isIsolated(IsolateEvent.ISOLATE_EVENT_PASTEBOARD_IN, service.mLatestCopiedSecureApp)) {
                    service.updateSecureClip();
                } else {
                    service.secureClip = service.clipDataSlots[1];
                }
            }
        }
    }
}
