package com.garsadex.activity;

import android.content.Intent;
import android.widget.Toast;

import com.garsadex.activity.view.VerifyCodeSubmitListener;
import com.garsadex.sso.test.NormalLoginIdActivity;

/**
 * Bridges the verification-code callback to navigation back to the
 * login-ID screen.
 */
class VerifyCodeResultListener implements VerifyCodeSubmitListener {
    /** Verification-code activity that launched the main screen. */
    final SSOVerifyCodeActivity activity;

    /**
     * @param activity verification-code activity
     */
    VerifyCodeResultListener(SSOVerifyCodeActivity activity) {
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVerifySuccess(String statusInfo) {
        Toast.makeText(activity, "test done", Toast.LENGTH_SHORT)
                .show();

        // back to main screen
        Intent intent = new Intent(activity, NormalLoginIdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
