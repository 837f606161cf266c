package com.garsadex.sso;

import android.content.DialogInterface;

class ReconnectClickListener implements DialogInterface.OnClickListener {

    final ReconnectDialog owner;
    final boolean startRecord;

    ReconnectClickListener(ReconnectDialog owner, boolean startRecord) {
        this.owner = owner;
        this.startRecord = startRecord;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.notifyCallback(startRecord);
    }
}
