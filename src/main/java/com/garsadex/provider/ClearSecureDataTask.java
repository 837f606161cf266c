package com.garsadex.provider;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.safeapp.CryptoFilesManager;

class ClearSecureDataTask
  implements Runnable
{
  final SecureOperationProvider provider;
  
  ClearSecureDataTask(SecureOperationProvider provider)
  {
    this.provider = provider;
  }
  
  public void run()
  {
    try
    {
      Thread.sleep(SecureOperationProvider.clearDelayMillis.longValue());
    } catch (Exception e) {
      Log.error("SecureOperationProvider", "delay execute clearSecureData failed!", e);
    }
    
    CryptoFilesManager.getInstance().clearSecureData(this.provider.appContext);
  }
}
