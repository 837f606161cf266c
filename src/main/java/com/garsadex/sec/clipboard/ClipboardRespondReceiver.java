package com.garsadex.sec.clipboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class ClipboardRespondReceiver
  extends BroadcastReceiver
{
  final ClipboardServiceHandler service;
  
  ClipboardRespondReceiver(ClipboardServiceHandler service)
  {
    this.service = service;
  }
  
  public void onReceive(Context context, Intent intent) {
    if ((!this.service.initialized) || (intent == null))
      return;
    abortBroadcast();
    
    String action = intent.getStringExtra("extra_respond_action");
    if (TextUtils.isEmpty(action)) {
      return;
    }
    
    Intent intent_respond = new Intent(action);
    ClipboardServiceHandler.putClipData(intent_respond, this.service.clipDataSlots[1]);
    ClipboardServiceHandler.putPackageName(intent_respond, this.service.latestCopiedSecureApp);
    intent_respond.putExtra("extra_latest", this.service.latestSource);
    
    this.service.context.sendBroadcast(intent_respond, SecureClipboardService.SECURE_CLIPBOARD_PERMISSION);
  }
}
