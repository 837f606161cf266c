/*
 * Action callback whose negative answer shows the token dialog; other answers keep the default
 * behaviour.
 */
package com.garsadex.activity;

class ShowTokenDialogAction extends DefaultActionCallback {
    final EasyappUtil util;

    ShowTokenDialogAction(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onNegative(int requestCode) {
        util.tokenDialog.show();
    }
}
