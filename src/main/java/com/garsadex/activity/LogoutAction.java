/*
 * Action callback whose negative answer logs the VPN session out; other answers keep
 * DefaultActionCallback's behaviour.
 */
package com.garsadex.activity;

class LogoutAction extends DefaultActionCallback {
    final EasyappUtil util;

    LogoutAction(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onNegative(int requestCode) {
        util.vpnSession.vpnLogout();
    }
}
