package com.garsadex.activity.view;

import android.widget.CompoundButton;

/** 取消"记住密码"时同时取消"自动登录" */
class RememberCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PasswordAuthView authView;

    RememberCheckListener(PasswordAuthView passwordAuthView) {
        this.authView = passwordAuthView;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (!checked && this.authView.autoLoginCheckBox != null) {
            this.authView.autoLoginCheckBox.setChecked(false);
        }
    }
}
