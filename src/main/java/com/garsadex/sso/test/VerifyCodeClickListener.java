package com.garsadex.sso.test;

import android.content.Intent;
import android.view.View;

import com.garsadex.activity.SSOVerifyCodeActivity;

class VerifyCodeClickListener implements View.OnClickListener {
    final SuccessActivity activity;
    VerifyCodeClickListener(SuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SSOVerifyCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
