package com.garsadex.activity;

import android.content.DialogInterface;

class DismissAndReloadListener implements DialogInterface.OnClickListener {
    final EasyappUtil util;

    DismissAndReloadListener(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        util.uninstallApp();
    }
}
