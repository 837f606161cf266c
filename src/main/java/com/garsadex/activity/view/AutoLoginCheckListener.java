package com.garsadex.activity.view;

import android.widget.CompoundButton;

/** 勾选"自动登录"时同时勾选"记住密码" */
class AutoLoginCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PasswordAuthView authView;

    AutoLoginCheckListener(PasswordAuthView passwordAuthView) {
        this.authView = passwordAuthView;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked && this.authView.rememberCheckBox != null) {
            this.authView.rememberCheckBox.setChecked(true);
        }
    }
}
