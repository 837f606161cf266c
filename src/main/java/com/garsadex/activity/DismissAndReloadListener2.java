package com.garsadex.activity;

import android.content.DialogInterface;

class DismissAndReloadListener2 implements DialogInterface.OnClickListener {
    final EasyappUtil util;

    DismissAndReloadListener2(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        util.uninstallApp();
    }
}
