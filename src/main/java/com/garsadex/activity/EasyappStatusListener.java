/*
 * Turns answers from EasyappUtil's dialogs into next steps, chosen by request code. A positive
 * answer to 5 or 6 resumes login, and a negative answer to 1, 4 or 6 exits the app. Any other code
 * is ignored.
 */
package com.garsadex.activity;

import android.text.TextUtils;

import com.garsadex.ssl.vpn.common.UiStrings;

class EasyappStatusListener implements ActionCallback {
    final EasyappUtil util;

    EasyappStatusListener(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onPositive(int requestCode) {
        if (requestCode == 5 || requestCode == 6) {
            // A null or empty vpnAddr means no VPN address is known yet, so line selection starts
            // from the configured address. Otherwise login is retried with the last auth type
            // behind a progress dialog.
            boolean needLineSelect = TextUtils.isEmpty(util.vpnAddr);
            if (needLineSelect) {
                util.startLineSelection(util.settings.vpnAddress);
            } else {
                util.showProgress(UiStrings.resources.progressTitle, UiStrings.resources.authProgressMessage);
                util.doVpnLogin(util.lastAuthType);
            }
        }
    }

    @Override
    public void onNegative(int requestCode) {
        if (requestCode == 1 || requestCode == 4 || requestCode == 6) {
            util.exitApp();
        }
    }
}
