package com.garsadex.sec.clipboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sec.intentcheck.IsolateEvent;
import com.garsadex.sec.intentcheck.IsolatePolicy;

class ClipboardInitReceiver
  extends BroadcastReceiver
{
  final ClipboardServiceHandler service;
  
  ClipboardInitReceiver(ClipboardServiceHandler service)
  {
    this.service = service;
  }
  
  public void onReceive(Context context, Intent intent)
  {
    if ((this.service.initialized) || (intent == null)) {
      return;
    }
    
    this.service.initialized = true;
    this.service.clipDataSlots[1] = ClipboardServiceHandler.getClipDataFromIntent(intent);
    this.service.latestCopiedSecureApp = ClipboardServiceHandler.getPackageNameFromIntent(intent);
    this.service.latestSource = intent.getIntExtra("extra_latest", this.service.latestSource);
    
    Log.info("SecureClipboardService", "Clipboard Init Done,mLatest: " + this.service.latestSource + ",mLatestCopiedSecureApp: " + this.service.latestCopiedSecureApp);
    

    if ((this.service.latestSource == 1) && 
      ((this.service.mode & 0x8) != 0)) {
      if (IsolatePolicy.isIsolated(IsolateEvent.ISOLATE_EVENT_PASTEBOARD_IN, this.service.latestCopiedSecureApp))
      {
        this.service.updatePrimaryClip();
      } else {
        this.service.primaryClip = this.service.clipDataSlots[1];
      }
    }
  }
}
