package com.garsadex.activity;

class ShowPasswordDialogAction extends DefaultActionCallback {
    final EasyappUtil util;

    ShowPasswordDialogAction(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onNegative(int requestCode) {
        util.smsAuthDialog.show();
    }
}
