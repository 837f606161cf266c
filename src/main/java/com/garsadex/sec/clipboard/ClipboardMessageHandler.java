package com.garsadex.sec.clipboard;

import android.content.ClipData;
import android.os.Handler;
import android.os.Message;

import com.garsadex.bugreport.easyapp.logger.Log;

class ClipboardMessageHandler
  extends Handler
{
  final ClipboardServiceHandler service;
  
  ClipboardMessageHandler(ClipboardServiceHandler service)
  {
    this.service = service;
  }
  
  public void handleMessage(Message msg) {
    if (msg.what == 1) {
      Log.info("SecureClipboardService", "System Clipboard Changed");
      
      ClipData system = this.service.readSystemClipboard();
      if (ClipboardServiceHandler.isInterceptedClipDataStatic(this.service, system))
      {
        Log.info("SecureClipboardService", "handleMessage isInterceptedClipData:true " + system);
        return;
      }
      
      this.service.clipDataSlots[0] = system;
      this.service.latestSource = 0;
      
      if ((this.service.mode & 0x2) != 0) {
        this.service.primaryClip = this.service.clipDataSlots[0];
        this.service.notifyListeners();
      }
    }
  }
}
