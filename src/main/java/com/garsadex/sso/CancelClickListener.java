/*
 * Cancel-button handler for the verify-code dialog; it reports false to the result callback
 * without contacting the server.
 */
package com.garsadex.sso;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

  final VerifyCodeDialog owner;

  CancelClickListener(VerifyCodeDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.owner.notifyListener(false);
  }
}
