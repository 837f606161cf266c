package com.garsadex.activity;

import android.content.DialogInterface;

class DismissAndRetryListener implements DialogInterface.OnClickListener {
    final EasyappUtil util;

    DismissAndRetryListener(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        util.exitApp();
    }
}
