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
    public void onPolicyResult(PasswordPolicyTask task, String str) {
        if (!task.isSucceeded()) {
            return;
        }
        
        int policyType = task.getPolicyType();
        int condition = task.getCondition();
        
        activity.passwordView.setPolicyText(VpnCommonUtils.formatErrorDetail(policyType, condition));
    }

    @Override
    public void onPolicyTaskStarted(PasswordPolicyTask task) {
    }
}
