/*
 * Dialog button listener that opens the app's settings screen, dismisses the dialog and exits the
 * app, in that order.
 */
package com.garsadex.activity;

import android.content.DialogInterface;

class OpenSettingsAndExitListener implements DialogInterface.OnClickListener {
    final EasyappUtil util;

    OpenSettingsAndExitListener(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        util.openAppSettings();
        dialog.dismiss();
        util.exitApp();
    }
}
