package com.garsadex.provider;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;

import com.garsadex.auth.autologin.AutoLoginManager;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.config.signature.PackageSignatureSource;

import java.util.List;

public class SecureOperationProvider
  extends ContentProvider
{
  static final Long clearDelayMillis = Long.valueOf(1000L);
  Context appContext;
  private ActivityManager activityManager;
  private PackageSignatureSource signatureHelper;
  private String packageName;
  
  public boolean onCreate()
  {
    this.appContext = getContext();
    this.activityManager = ((ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE));
    this.signatureHelper = HookedApplication.getInstance().getSignatureSource();
    this.packageName = HookedApplication.getInstance().getBaseContext().getPackageName();
    return true;
  }
  

  public Bundle call(String method, String arg, Bundle extras)
  {
    Log.info("SecureOperationProvider", "calling " + method);
    if ("get_signatures".equals(method))
    {
      Bundle containSignaturesBundle = new Bundle();
      containSignaturesBundle.putParcelableArray("signatures", this.signatureHelper.getSignatures(this.packageName));
      
      return containSignaturesBundle;
    }
    if (("clear_secure_data".equals(method)) && (isCallerAllowed()))
    {
      Bundle r = new Bundle();
      // Clear in the background after a short delay so the reply reaches the caller first
      new Thread(new ClearSecureDataTask(this)).start();
      r.putString("clear_secure_data_received", "clear_received_true");
      return r;
    }
    
    if ("request_auto_login".equals(method)) {
      AutoLoginManager.getInstance()
        .autoLogin();
    }
    
    return super.call(method, arg, extras);
  }
  
  private boolean isCallerAllowed() {
    boolean clear_data_enabled = SafeConfigManager.getInstance().getConfig().allowClearSecureData;
    if (!clear_data_enabled) {
      return false;
    }
    
    String caller = getCallingPackageName();
    return ("com.garsadex.vpn.client.awork.std".equals(caller)) || 
      ("com.garsadex.vpn.client.awork".equals(caller));
  }
  
  @TargetApi(19)
  private String getCallingPackageName() {
    if (Build.VERSION.SDK_INT >= 19) {
      return getCallingPackage();
    }
    int pid = Binder.getCallingPid();
    List<ActivityManager.RunningAppProcessInfo> pids = this.activityManager.getRunningAppProcesses();
    if (pids == null) {
      return null;
    }
    
    for (ActivityManager.RunningAppProcessInfo info : pids) {
      if (info.pid == pid) {
        return info.pkgList[0];
      }
    }
    return null;
  }
  
  @Deprecated
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    return null;
  }
  
  @Deprecated
  public Uri insert(Uri uri, ContentValues contentvalues)
  {
    return null;
  }
  
  @Deprecated
  public int delete(Uri uri, String s, String[] as)
  {
    return 0;
  }
  
  @Deprecated
  public int update(Uri uri, ContentValues contentvalues, String s, String[] as)
  {
    return 0;
  }
  
  @Deprecated
  public String getType(Uri uri)
  {
    return null;
  }
}
