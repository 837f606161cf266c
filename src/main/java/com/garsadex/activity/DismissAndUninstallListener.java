/*
 * Dialog button listener that dismisses the dialog and then starts uninstalling the app through
 * EasyappUtil.uninstallApp.
 */
package com.garsadex.activity;

import android.content.DialogInterface;

class DismissAndUninstallListener implements DialogInterface.OnClickListener {
    final EasyappUtil util;

    DismissAndUninstallListener(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        util.uninstallApp();
    }
}
