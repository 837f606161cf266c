package com.garsadex.activity;

import com.garsadex.activity.view.OnConfirmListener;

class RetryClickListener implements OnConfirmListener {
    final ShowRetryDialogTask parent;

    RetryClickListener(ShowRetryDialogTask parent) {
        this.parent = parent;
    }

    @Override
    public void onClick() {
        parent.parent.util.killAndRestart();
    }
}
