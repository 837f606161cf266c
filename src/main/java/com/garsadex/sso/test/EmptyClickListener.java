package com.garsadex.sso.test;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
    final SuccessActivity activity;
    EmptyClickListener(SuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    }
}
