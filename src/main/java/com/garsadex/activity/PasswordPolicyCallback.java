/*
 * Receives the password policy fetched by PasswordPolicyTask for PasswordPolicyActivity. It
 * replaces the activity's policy text with a detail string built from the error mask and the
 * minimum length.
 */
package com.garsadex.activity;

import com.garsadex.activity.auth.PasswordPolicyListener;
import com.garsadex.activity.auth.PasswordPolicyTask;
import com.garsadex.ssl.vpn.common.VpnCommonUtils;

class PasswordPolicyCallback implements PasswordPolicyListener {
    final PasswordPolicyActivity activity;

    PasswordPolicyCallback(PasswordPolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(PasswordPolicyTask task, String str) {
        // With an invalid mask, the text taken from the intent extra in onCreate stays unchanged.
        if (!task.isMaskValid()) {
            return;
        }
        
        int policyType = task.getErrorMask();
        int condition = task.getMinLength();
        
        activity.passwordView.setPolicyText(VpnCommonUtils.formatErrorDetail(policyType, condition));
    }

    @Override
    public void onStart(PasswordPolicyTask task) {
    }
}
