/*
 * Dialog button listener that dismisses the dialog and then exits the app through
 * EasyappUtil.exitApp.
 */
package com.garsadex.activity;

import android.content.DialogInterface;

class DismissAndExitListener implements DialogInterface.OnClickListener {
    final EasyappUtil util;

    DismissAndExitListener(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        util.exitApp();
    }
}
