/*
 * Dialog button listener that dismisses the dialog and then asks EasyappUtil to request the
 * runtime permissions in the list given at construction.
 */
package com.garsadex.activity;

import android.content.DialogInterface;

import java.util.List;

class DismissAndRequestPermissionsListener implements DialogInterface.OnClickListener {
    final EasyappUtil util;
    final List list;

    DismissAndRequestPermissionsListener(EasyappUtil util, List list) {
        this.util = util;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        util.requestRuntimePermissions(list);
    }
}
