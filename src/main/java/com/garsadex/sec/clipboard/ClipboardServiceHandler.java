package com.garsadex.sec.clipboard;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.IClipboard;
import android.content.IOnPrimaryClipChangedListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.LocaleResources;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ClipboardServiceHandler
  implements InvocationHandler
{
  final Context context;
  private final IClipboard clipboardService;
  private final String packageName;
  String latestCopiedSecureApp;
  private boolean secureEnabled = true;
  
  // Bit 1: write to the system clipboard, bit 2: follow the system clipboard,
  // bit 4: broadcast secure clipboard changes, bit 8: accept secure clipboard changes
  int mode;
  private int interceptMaxLength = 0;
  
  private ClipboardApiLevel clipboardApiLevel = ClipboardApiLevel.FROM4_3_TO_9;
  private int userId = 0;
  // [0]: system clipboard, [1]: secure clipboard shared by other apps
  ClipData[] clipDataSlots = {
    null, null };
  int latestSource = 0;
  ClipData primaryClip = null;
  boolean initialized = false;
  
  private final List listeners = new ArrayList();
  
  private final BroadcastReceiver changeReceiver;
  
  private final IOnPrimaryClipChangedListener.Stub changeListener;
  
  final Handler handler;
  
  private final BroadcastReceiver initReceiver;
  
  private final BroadcastReceiver respondReceiver;
  static ClipData getClipDataFromIntent(Intent intent)
  {
    return getClipDataFromIntentInternal(intent);
  }
  
  static Intent putClipData(Intent intent, ClipData clipdata)
  {
    return putClipDataInternal(intent, clipdata);
  }
  
  static Intent putPackageName(Intent intent, String packagename)
  {
    return putPackageNameInternal(intent, packagename);
  }
  
  static String getPackageNameFromIntent(Intent intent)
  {
    return getPackageNameFromIntentInternal(intent);
  }
  
  static boolean isInterceptedClipDataStatic(ClipboardServiceHandler svc, ClipData cp)
  {
    return svc.isInterceptedClipData(cp);
  }
  
  public ClipboardServiceHandler(Context context, IClipboard clipboardService, int mode)
  {
    this.changeReceiver = new ClipboardChangedReceiver(this);
    this.changeListener = new ClipboardChangeListener(this);
    this.handler = new ClipboardMessageHandler(this);
    this.initReceiver = new ClipboardInitReceiver(this);
    
    this.respondReceiver = new ClipboardRespondReceiver(this);
    this.context = context;
    this.clipboardService = clipboardService;
    this.packageName = context.getPackageName();
    this.mode = mode;
    initUserId(context);
    initApiLevel();
    this.clipDataSlots[0] = readSystemClipboard();
    this.latestSource = 0;
    if ((this.mode & 0x2) != 0) {
      this.primaryClip = this.clipDataSlots[0];
    }
    
    registerRespondReceiver();
    
    Random r = new Random(System.currentTimeMillis());
    IntentFilter r_filter = new IntentFilter("com.garsadex.action.ACTION_REQUEST_SECURE_CLIPBOARD_DATA");
    r_filter.setPriority(r.nextInt(1000));
    context.registerReceiver(this.respondReceiver, r_filter, SecureClipboardService.SECURE_CLIPBOARD_PERMISSION, null);
    IntentFilter c_filter = new IntentFilter("com.garsadex.action.ACTION_SECURE_CLIPBOARD_CHANGED");
    context.registerReceiver(this.changeReceiver, c_filter, SecureClipboardService.SECURE_CLIPBOARD_PERMISSION, null);
    startClipboardMonitor();
  }
  
  final void updatePrimaryClip() {
    if ((this.mode & 0x2) != 0) {
      this.primaryClip = readSystemClipboard();
    } else {
      ClipData.Item item = new ClipData.Item(LocaleResources.resources.clipboardIsolatedTip, null, (Uri)null);
      this.primaryClip = new ClipData("text", new String[] { "text/plain" }, item);
    }
  }
  
  boolean isInterceptedClipData(ClipData clip) {
    if (clip == null) {
      Log.warn("SecureClipboardService", "isInterceptedClipData clipdata is null");
      return false;
    }
    if (clip.getItemCount() < 1)
      return false;
    ClipData.Item item = clip.getItemAt(0);
    if (item == null)
      return false;
    Intent intent = item.getIntent();
    if (intent == null)
      return false;
    return intent.getBooleanExtra("is_interceptedClipData", false);
  }
  

  private ClipData.Item getFirstItem(ClipData clip)
  {
    return clip.getItemCount() > 0 ? clip.getItemAt(0) : null;
  }
  
  private CharSequence getFirstItemText(ClipData clip) {
    ClipData.Item item = getFirstItem(clip);
    return item != null ? item.getText() : null;
  }
  
  private ClipData interceptClipData(ClipData clip)
  {
    if (clip == null) {
      Log.warn("SecureClipboardService", "interceptClipData clipdata is null");
      return null;
    }
    CharSequence text = getFirstItemText(clip);
    synchronized (this) {
      if ((this.interceptMaxLength > 0) && (text != null) && (text.length() > this.interceptMaxLength))
      {
        text = text.subSequence(0, this.interceptMaxLength);
      }
    }
    Intent intent = new Intent();
    intent.putExtra("is_interceptedClipData", true);
    ClipData.Item item = new ClipData.Item(text, intent, null);
    return new ClipData("text", new String[] { "text/plain" }, item);
  }
  
  public void setClipboardPolicy(int mode, int interceptMaxLength)
  {
    this.mode = mode;
    this.interceptMaxLength = interceptMaxLength;
  }
  
  final void notifyListeners() {
    Object[] listeners;
    synchronized (this.listeners) {
      if (this.listeners.size() <= 0)
        return;
      listeners = this.listeners.toArray();
    }
    for (int i = 0; i < listeners.length; i++) {
      try {
        IOnPrimaryClipChangedListener listener = (IOnPrimaryClipChangedListener)listeners[i];
        listener.dispatchPrimaryClipChanged();
      } catch (RemoteException e) {
        Log.error("SecureClipboardService", "", e);
      }
    }
  }
  
  public void initUserId(Context context) {
    // Each Android user owns a uid range of 100000
    this.userId = (context.getApplicationInfo().uid / 100000);
  }
  
  private void initApiLevel() {
    if (Build.VERSION.SDK_INT < 11) {
      this.clipboardApiLevel = ClipboardApiLevel.UNDER3;
    } else if (Build.VERSION.SDK_INT < 18) {
      this.clipboardApiLevel = ClipboardApiLevel.FROM3_TO_4_2;
    } else if (Build.VERSION.SDK_INT < 29) {
      this.clipboardApiLevel = ClipboardApiLevel.FROM4_3_TO_9;
    } else if (Build.VERSION.SDK_INT < 34) {
      this.clipboardApiLevel = ClipboardApiLevel.ANDROID10;
    } else {
      this.clipboardApiLevel = ClipboardApiLevel.ANDROID14;
    }
  }
  
  final ClipData readSystemClipboard()
  {
    try {
      switch (this.clipboardApiLevel) {
      case UNDER3: 
        return (ClipData) OlderClipboardForm.call(this.clipboardService, "getPrimaryClip");
      
      case FROM3_TO_4_2: 
      case FROM4_3_TO_9: 
        return (ClipData) OlderClipboardForm.call(this.clipboardService, "getPrimaryClip", this.packageName);
      case ANDROID10: 
        return (ClipData) OlderClipboardForm.call(this.clipboardService, "getPrimaryClip", this.packageName, this.userId);
      }
      
      return this.clipboardService.getPrimaryClip(this.packageName, this.context.getAttributionTag(), this.userId, this.context.getDeviceId());
    }
    catch (Exception e) {
      Log.error("SecureClipboardService", "Get SystemClipboard Data Failed", e);
    }
    
    return null;
  }
  
  @SuppressLint({"NewApi"})
  static Intent putClipDataInternal(Intent intent, ClipData clipdata)
  {
    if (Build.VERSION.SDK_INT >= 16) {
      intent.setClipData(clipdata);
    }
    else {
      intent.putExtra("extra_clipdata", clipdata);
    }
    return intent;
  }
  
  @SuppressLint({"NewApi"})
  static ClipData getClipDataFromIntentInternal(Intent intent)
  {
    if (Build.VERSION.SDK_INT >= 16) {
      return intent.getClipData();
    }
    
    return (ClipData)intent.getParcelableExtra("extra_clipdata");
  }
  
  static String getPackageNameFromIntentInternal(Intent intent)
  {
    String res = null;
    if (intent == null) {
      Log.warn("SecureClipboardService", "getPackageNameFromIntent failed, reason: intent is null");
    } else {
      res = intent.getStringExtra("extra_packagename");
    }
    return res;
  }
  
  static Intent putPackageNameInternal(Intent intent, String packageName)
  {
    if (intent == null) {
      Log.warn("SecureClipboardService", "putPackageNameIntoIntent failed, reason: intent is null");
      return null;
    }
    
    intent.putExtra("extra_packagename", packageName);
    return intent;
  }
  
  private void registerRespondReceiver() {
    String r_action = this.context.getPackageName() + ".action." + "ACTION_RESPOND_SECURE_CLIPBOARD_DATA";
    IntentFilter r_filter = new IntentFilter(r_action);
    
    this.context.registerReceiver(this.initReceiver, r_filter, SecureClipboardService.SECURE_CLIPBOARD_PERMISSION, null);
    this.initialized = false;
    
    Intent r_intent = new Intent("com.garsadex.action.ACTION_REQUEST_SECURE_CLIPBOARD_DATA");
    r_intent.putExtra("extra_respond_action", r_action);
    
    this.context.sendOrderedBroadcast(r_intent, SecureClipboardService.SECURE_CLIPBOARD_PERMISSION);
  }
  

  private void startClipboardMonitor()
  {
    try {
      switch (this.clipboardApiLevel) {
      case UNDER3: 
      case FROM3_TO_4_2: 
        OlderClipboardForm.call(this.clipboardService, "addPrimaryClipChangedListener", this.changeListener);
        break;
      case FROM4_3_TO_9: 
        OlderClipboardForm.call(this.clipboardService, "addPrimaryClipChangedListener", this.changeListener, this.packageName);
        break;
      case ANDROID10: 
        OlderClipboardForm.call(this.clipboardService, "addPrimaryClipChangedListener", this.changeListener, this.packageName, this.userId);
        break;
      default: 
        this.clipboardService.addPrimaryClipChangedListener(this.changeListener, this.packageName, this.context.getAttributionTag(), this.userId, this.context.getDeviceId());
      }
    }
    catch (RemoteException e) {
      Log.error("SecureClipboardService", "startSystemClipboardMonitor failed", e);
    }
  }
  
  public void setPrimaryClip(ClipData clip, String pkg)
    throws RemoteException
  {
    Log.debug("SecureClipboardService", "setPrimaryClip");
    this.primaryClip = clip;
    
    notifyListeners();
    if ((this.mode & 0x1) != 0) {
      switch (this.clipboardApiLevel) {
      case UNDER3: 
      case FROM3_TO_4_2: 
        OlderClipboardForm.call(this.clipboardService, "setPrimaryClip", clip);
        break;
      case FROM4_3_TO_9: 
        OlderClipboardForm.call(this.clipboardService, "setPrimaryClip", clip, this.packageName);
        break;
      case ANDROID10: 
        OlderClipboardForm.call(this.clipboardService, "setPrimaryClip", clip, this.packageName, this.userId);
        break;
      default: 
        this.clipboardService.setPrimaryClip(clip, this.packageName, this.context.getAttributionTag(), this.userId, this.context.getDeviceId());
      }
    } else {
      synchronized (this) {
        if (this.interceptMaxLength > 0) {
          ClipData intercepted = interceptClipData(clip);
          switch (this.clipboardApiLevel) {
          case UNDER3: 
          case FROM3_TO_4_2: 
            OlderClipboardForm.call(this.clipboardService, "setPrimaryClip", intercepted);
            break;
          case FROM4_3_TO_9: 
            OlderClipboardForm.call(this.clipboardService, "setPrimaryClip", intercepted, this.packageName);
            break;
          case ANDROID10: 
            OlderClipboardForm.call(this.clipboardService, "setPrimaryClip", intercepted, this.packageName, this.userId);
            break;
          default: 
            this.clipboardService.setPrimaryClip(intercepted, this.packageName, this.context.getAttributionTag(), this.userId, this.context.getDeviceId());
          }
        }
      }
    }
    if ((this.mode & 0x4) != 0) {
      Intent intent = new Intent("com.garsadex.action.ACTION_SECURE_CLIPBOARD_CHANGED");
      putClipData(intent, clip);
      putPackageName(intent, this.context.getPackageName());
      this.context.sendBroadcast(intent, SecureClipboardService.SECURE_CLIPBOARD_PERMISSION);
    }
  }
  
  public ClipData getPrimaryClip(String pkg)
  {
    Log.debug("SecureClipboardService", "getPrimaryClip");
    
    return this.primaryClip;
  }
  
  private ClipDescription getPrimaryClipDescription(String pkg)
  {
    return this.primaryClip != null ? this.primaryClip.getDescription() : null;
  }
  
  public boolean hasPrimaryClip(String pkg)
  {
    Log.debug("SecureClipboardService", "hasPrimaryClip");
    return (this.primaryClip != null) && (this.primaryClip.getItemCount() > 0);
  }
  
  private void addListener(IOnPrimaryClipChangedListener listener, String pkg)
  {
    Log.debug("SecureClipboardService", "addPrimaryClipChangedListener");
    synchronized (this.listeners) {
      this.listeners.add(listener);
    }
  }
  
  private void removeListener(IOnPrimaryClipChangedListener listener)
  {
    Log.debug("SecureClipboardService", "removePrimaryClipChangedListener");
    synchronized (this.listeners) {
      this.listeners.remove(listener);
    }
  }
  
  private boolean hasClipboardText(String pkg)
  {
    Log.debug("SecureClipboardService", "hasClipboardText");
    return (this.primaryClip != null) && (this.primaryClip.getItemCount() > 0) && 
      (!TextUtils.isEmpty(this.primaryClip.getItemAt(0).getText()));
  }
  
  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    if (!this.secureEnabled) {
      return HookInstaller.invokeUnwrapped(this.clipboardService, method, args);
    }
    
    String name = method.getName();
    String pkg = this.packageName;
    if (name.equals("setPrimaryClip")) {
      if (args.length >= 2) {
        pkg = (String)args[1];
      }
      setPrimaryClip((ClipData)args[0], pkg);
      return null;
    }
    if (name.equals("getPrimaryClip")) {
      if ((args != null) && (args.length >= 1)) {
        pkg = (String)args[0];
      }
      return getPrimaryClip(pkg);
    }
    if (name.equals("getPrimaryClipDescription")) {
      if ((args != null) && (args.length >= 1)) {
        pkg = (String)args[0];
      }
      return getPrimaryClipDescription(pkg);
    }
    if (name.equals("hasPrimaryClip")) {
      if ((args != null) && (args.length >= 1)) {
        pkg = (String)args[0];
      }
      return Boolean.valueOf(hasPrimaryClip(pkg));
    }
    if (name.equals("addPrimaryClipChangedListener")) {
      if (args.length >= 2) {
        pkg = (String)args[1];
      }
      addListener((IOnPrimaryClipChangedListener)args[0], pkg);
      return null;
    }
    if (name.equals("removePrimaryClipChangedListener")) {
      removeListener((IOnPrimaryClipChangedListener)args[0]);
    } else {
      if (name.equals("hasClipboardText")) {
        if ((args != null) && (args.length >= 1)) {
          pkg = (String)args[0];
        }
        return Boolean.valueOf(hasClipboardText(pkg));
      }
      if (name.equals("UpdateClipboardDB"))
      {
        return null; }
      if (name.equals("addData"))
      {
        return null; }
      if (name.equals("getData")) {
        return Collections.EMPTY_LIST;
      }
    }
    return 
    
      HookInstaller.invokeUnwrapped(this.clipboardService, method, args);
  }
  
  public void setEnabled(boolean enabled)
  {
    this.secureEnabled = enabled;
  }
}
