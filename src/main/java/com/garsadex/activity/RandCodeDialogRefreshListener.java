/*
 * Click listener on the dialog's code image. It disables the view, posts EnableViewTask to run on
 * the view after 5000 ms, and asks the VPN client for a new image.
 */
package com.garsadex.activity;

import android.view.View;

class RandCodeDialogRefreshListener implements View.OnClickListener {
    final RandCodeDialog dialog;

    RandCodeDialogRefreshListener(RandCodeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        v.postDelayed(new EnableViewTask(this, v), 5000);
        RandCodeDialog.vpnClient.vpnGetRndCode();
    }
}
