/*
 * Answers other apps' ordered requests for the secure clipboard while this app holds one. It
 * broadcasts the secure slot, its source package and the newest-slot marker to the action the
 * requester named.
 */
package com.garsadex.sec.clipboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class RequestReceiver extends BroadcastReceiver {

    final SecureClipboardService service;

    RequestReceiver(SecureClipboardService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!service.mHasSecureClip || intent == null) {
            return;
        }

        // 由本应用应答，不再传给其他接收者
        abortBroadcast();
        // An empty action ends handling after the abort, so the request is consumed with no reply.
        String respondAction = intent.getStringExtra("extra_respond_action");
        if (TextUtils.isEmpty(respondAction)) {
            return;
        }

        Intent respondIntent = new Intent(respondAction);
        SecureClipboardService.putClipDataIntoIntent(respondIntent, service.clipDataSlots[1]);
        SecureClipboardService.putPackageNameIntoIntent(respondIntent, service.mLatestCopiedSecureApp);
        respondIntent.putExtra("extra_latest", service.mLatest);
        // Only receivers holding the permission get the reply.
        service.context.sendBroadcast(respondIntent, SecureClipboardService.SECURE_CLIPBOARD_PERMISSION);
    }
}
