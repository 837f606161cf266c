/*
 * Runs code verification off the UI thread. A progress dialog is shown first. The background step
 * fetches the SSO record, stores its version, refreshes VPN info and initialises an SsoClient with
 * the record URL and code. On success the URL and code are saved to SsoConfig. Back on the UI
 * thread the progress dialog closes, and the owning dialog either reports true or shows the error
 * and reopens for another try.
 */
package com.garsadex.sso;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.safeapp.GarsadexAuthForward;
import com.garsadex.ssl.vpn.common.LocaleResources;

import java.lang.ref.WeakReference;

class VerifyTask extends AsyncTask<Void, Void, Void> {

  private ProgressDialog progressDialog;
  private String errorMessage;
  private String code;
  /**
   * Weak, so a pending task does not keep the dialog alive; if it has been collected, no progress
   * dialog appears and no result is reported.
   */
  private WeakReference<VerifyCodeDialog> dialogRef;

  public VerifyTask(VerifyCodeDialog dialog, String code) {
    this.dialogRef = new WeakReference<>(dialog);
    this.code = code;
  }

  @Override
  protected void onPreExecute() {
    VerifyCodeDialog dialog = dialogRef.get();
    if (dialog != null) {
      progressDialog = ProgressDialog.show(dialog.context,
              LocaleResources.resources.progressTitle, LocaleResources.resources.progressMessage);
    }
  }

  /**
   * errorMessage is the only outcome signal. It stays null on success and is set on an empty
   * record URL, a failed init or any exception.
   */
  @Override
  protected Void doInBackground(Void... aVoid) {
    try {
      SsoFetcher recordFetcher = new SsoFetcher();
      SsoRecordInfo recordInfo = recordFetcher.fetchRecord();
      String url = recordInfo.url;
      if (TextUtils.isEmpty(url)) {
        Log.error("SSOVerifyCode", "get sso record url fail");
        errorMessage = LocaleResources.resources.connectServerFailed;
        return null;
      }

      Log.info("SSOVerifyCode", "record info:" + recordInfo.toString());
      // The version is stored before the client runs, so it persists even when verification later
      // fails.
      SsoConfig.putVersion(recordInfo.version);
      // 获取vpn_info
      GarsadexAuthForward.updateVpnInfoFromWorkConfigIfNeeded();

      SsoClient ssoClient = new SsoClient(url, this.code);
      if (!ssoClient.init()) {
        errorMessage = ssoClient.getMessage();
      } else {
        // URL and code are saved only after init succeeds.
        SsoConfig.setRecordUrl(url);
        SsoConfig.setRandCode(this.code);
      }
    } catch (Exception e) {
      Log.error("SSOVerifyCode", "connect server fail", e);
      errorMessage = LocaleResources.resources.connectServerFailed;
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    showResult(aVoid);
  }

  protected void showResult(Void aVoid) {
    if (progressDialog != null) {
      this.progressDialog.dismiss();
    }
    VerifyCodeDialog dialog = dialogRef.get();
    if (dialog != null) {
      // An empty message counts as success.
      if (TextUtils.isEmpty(errorMessage)) {
        dialog.notifyListener(true);
      } else {
        Toast.makeText(dialog.context, errorMessage, Toast.LENGTH_SHORT).show();
        dialog.show();
      }
    }
  }
}
