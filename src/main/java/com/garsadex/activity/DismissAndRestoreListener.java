package com.garsadex.activity;

import android.content.DialogInterface;

import java.util.List;

class DismissAndRestoreListener implements DialogInterface.OnClickListener {
    final EasyappUtil util;
    final List list;

    DismissAndRestoreListener(EasyappUtil util, List list) {
        this.util = util;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        util.requestRuntimePermissions(list);
    }
}
