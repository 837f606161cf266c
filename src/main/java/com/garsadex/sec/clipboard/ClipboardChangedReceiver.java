package com.garsadex.sec.clipboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sec.intentcheck.IsolateEvent;
import com.garsadex.sec.intentcheck.IsolatePolicy;

class ClipboardChangedReceiver
  extends BroadcastReceiver
{
  final ClipboardServiceHandler service;
  
  ClipboardChangedReceiver(ClipboardServiceHandler service)
  {
    this.service = service;
  }
  
  public void onReceive(Context context, Intent intent)
  {
    Log.info("SecureClipboardService", "Secure Clipboard Changed");
    
    this.service.initialized = true;
    this.service.clipDataSlots[1] = ClipboardServiceHandler.getClipDataFromIntent(intent);
    this.service.latestSource = 1;
    this.service.latestCopiedSecureApp = ClipboardServiceHandler.getPackageNameFromIntent(intent);
    
    if ((this.service.mode & 0x8) != 0) {
      if (IsolatePolicy.isIsolated(IsolateEvent.ISOLATE_EVENT_PASTEBOARD_IN, this.service.latestCopiedSecureApp))
      {
        this.service.updatePrimaryClip();
      } else {
        this.service.primaryClip = this.service.clipDataSlots[1];
      }
      this.service.notifyListeners();
    }
  }
}
