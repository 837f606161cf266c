package com.garsadex.activity;

class ShowSecondaryDialogAction extends DefaultActionCallback {
    final EasyappUtil util;

    ShowSecondaryDialogAction(EasyappUtil util) {
        this.util = util;
    }

    @Override
    public void onNegative(int requestCode) {
        util.tokenDialog.show();
    }
}
