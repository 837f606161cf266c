/*
 * Confirm-button handler for the verify-code dialog. It reads the typed code and rejects anything
 * that is not exactly four characters with a toast. Otherwise it starts a VerifyTask on the shared
 * executor.
 */
package com.garsadex.sso;

import android.content.DialogInterface;
import android.widget.Toast;

import com.garsadex.activity.view.NumberEditView;
import com.garsadex.ssl.vpn.common.ExecutorManager;
import com.garsadex.ssl.vpn.common.LocaleResources;

class ConfirmClickListener implements DialogInterface.OnClickListener {

  final VerifyCodeDialog owner;
  final NumberEditView codeView;

  ConfirmClickListener(VerifyCodeDialog owner, NumberEditView codeView) {
    this.owner = owner;
    this.codeView = codeView;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    String code = codeView.getText().toString();
    if (code.length() != 4) {
      Toast.makeText(owner.context, LocaleResources.resources.invalidCodeLengthTip, Toast.LENGTH_SHORT).show();
      // The button click has already dismissed the alert, so show() builds a fresh dialog for a
      // retry and the typed digits are not carried over.
      owner.show();
      return;
    }
    new VerifyTask(owner, code).executeOnExecutor(ExecutorManager.getInstance().getExecutor(), new Void[0]);
  }
}
