/*
 * Action callback whose negative answer shows the SMS auth dialog; other answers keep the default
 * behaviour.
 */
package com.garsadex.activity;

class ShowSmsDialogAction extends DefaultActionCallback {
    final EasyappUtil util;

    ShowSmsDialogAction(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onNegative(int requestCode) {
        util.smsAuthDialog.show();
    }
}
