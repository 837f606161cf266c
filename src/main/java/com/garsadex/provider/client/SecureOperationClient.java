package com.garsadex.provider.client;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.garsadex.bugreport.easyapp.logger.Log;

public class SecureOperationClient
{
  public static void requestAutoLogin(Context context, String packageName)
  {
    Log.info("SecureOperationClient", "requestAutoLogin");
    callProvider(context, packageName, "request_auto_login", null, null);
  }
  
  private static Bundle callProvider(Context context, String packageName, String method, String arg, Bundle extras)
  {
    Uri.Builder b = new Uri.Builder();
    b.scheme("content")
      .authority(packageName + ".emm.provider.secure_operation");
    ContentResolver r = context.getContentResolver();
    try {
      return r.call(b.build(), method, arg, extras);
    } catch (Exception e) {
      Log.error("SecureOperationClient", "call failed: " + method + " " + packageName);
    }
    return null;
  }
}
