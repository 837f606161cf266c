package com.garsadex.sso.test;

import android.view.View;
import android.widget.Toast;

class LoginClickListener implements View.OnClickListener {
    final NormalLoginIdActivity activity;
    LoginClickListener(NormalLoginIdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.isFormValid()) {
            SuccessLauncher.launchSuccess(activity);
        } else {
            Toast.makeText(activity, "登录失败", Toast.LENGTH_LONG).show();
        }
    }
}
