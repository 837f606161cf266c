package com.garsadex.activity;

import android.content.DialogInterface;

class DismissAndRetryListener2 implements DialogInterface.OnClickListener {
    final EasyappUtil util;

    DismissAndRetryListener2(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        util.exitApp();
    }
}
