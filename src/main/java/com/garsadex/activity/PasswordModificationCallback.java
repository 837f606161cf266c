/*
 * Receives the password policy fetched by PasswordPolicyTask for PasswordModificationDialog. It
 * replaces the dialog's policy text with a detail string built from the error mask and the minimum
 * length.
 */
package com.garsadex.activity;

import com.garsadex.activity.auth.PasswordPolicyListener;
import com.garsadex.activity.auth.PasswordPolicyTask;
import com.garsadex.ssl.vpn.common.VpnCommonUtils;

class PasswordModificationCallback implements PasswordPolicyListener {
    final PasswordModificationDialog dialog;

    PasswordModificationCallback(PasswordModificationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResult(PasswordPolicyTask task, String str) {
        // With an invalid mask, the text set from the redirect message in the dialog's constructor
        // stays unchanged.
        if (!task.isMaskValid()) {
            return;
        }
        
        int policyType = task.getErrorMask();
        int condition = task.getMinLength();
        
        dialog.view.setPolicyText(VpnCommonUtils.formatErrorDetail(policyType, condition));
    }

    @Override
    public void onStart(PasswordPolicyTask task) {
    }
}
