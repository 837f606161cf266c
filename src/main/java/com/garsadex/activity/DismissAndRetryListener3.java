package com.garsadex.activity;

import android.content.DialogInterface;

class DismissAndRetryListener3 implements DialogInterface.OnClickListener {
    final EasyappUtil util;

    DismissAndRetryListener3(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        util.exitApp();
    }
}
