/*
 * Takes in a clip that another secure app announced on copy and stores it as the newest
 * secure-slot clip, with its source package.
 */
package com.garsadex.sec.clipboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sec.intentcheck.IsolateEvent;
import com.garsadex.sec.intentcheck.IsolatePolicy;

class SecureChangedReceiver extends BroadcastReceiver {

    final SecureClipboardService service;

    SecureChangedReceiver(SecureClipboardService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info("SecureClipboardServiceV29", "Secure Clipboard Changed");
        service.mHasSecureClip = true;

        service.clipDataSlots[1] = SecureClipboardService.getClipDataFromIntent(intent);
        // Marks the secure slot as newer than slot 0 until updateClipData adopts a fresh system
        // clip.
        service.mLatest = 1;
        service.mLatestCopiedSecureApp = SecureClipboardService.getPackageNameFromIntent(intent);
        // Flag 8 lets pastes read this clip; with it off the slot is stored, but secureClip and
        // the listeners are left untouched.
        if ( (service.flags & 8) != 0) {

            if (IsolatePolicy.isIsolated(IsolateEvent.ISOLATE_EVENT_PASTEBOARD_IN, service.mLatestCopiedSecureApp)) {
                service.updateSecureClip();
            } else {
                service.secureClip = service.clipDataSlots[1];
            }
            // Listeners are told only when the pasted clip may have changed.
            service.notifyPrimaryClipChanged();
        }
    }
}
