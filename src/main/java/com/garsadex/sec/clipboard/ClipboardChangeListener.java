package com.garsadex.sec.clipboard;

import android.content.IOnPrimaryClipChangedListener;

class ClipboardChangeListener
  extends IOnPrimaryClipChangedListener.Stub
{
  final ClipboardServiceHandler service;
  
  ClipboardChangeListener(ClipboardServiceHandler service)
  {
    this.service = service;
  }
  
  public void dispatchPrimaryClipChanged() {
    this.service.handler.sendEmptyMessage(1);
  }
}
