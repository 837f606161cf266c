/*
 * Action callback whose negative answer shows the challenge dialog and sets its tips to the prefix
 * followed by the VPN session's challenge message.
 */
package com.garsadex.activity;

import com.garsadex.ssl.vpn.common.UiStrings;

class ShowChallengeDialogAction extends DefaultActionCallback {
    final EasyappUtil util;

    ShowChallengeDialogAction(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onNegative(int requestCode) {
        util.challengeDialog.show();
        util.challengeDialog.getAuthView().setTips(UiStrings.resources.challengeTipsPrefix + util.vpnSession.getChallengeMsg());
    }
}
