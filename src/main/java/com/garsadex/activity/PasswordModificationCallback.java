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
    public void onPolicyResult(PasswordPolicyTask task, String str) {
        if (!task.isSucceeded()) {
            return;
        }
        
        int policyType = task.getPolicyType();
        int condition = task.getCondition();
        
        dialog.view.setPolicyText(VpnCommonUtils.formatErrorDetail(policyType, condition));
    }

    @Override
    public void onPolicyTaskStarted(PasswordPolicyTask task) {
    }
}
