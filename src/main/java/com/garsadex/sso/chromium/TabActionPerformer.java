package com.garsadex.sso.chromium;

import android.app.Activity;
import android.view.View;

import com.garsadex.sso.ActionPerformer;
import com.garsadex.sso.SsoControl;
import com.garsadex.sso.web.WebViewSSOMonitor;

// 在当前标签页中操作网页控件
class TabActionPerformer implements ActionPerformer {

    final ChromiumTabManager manager;

    TabActionPerformer(ChromiumTabManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean performAction(Activity activity, SsoControl control, View view) {
        return WebViewSSOMonitor.getInstance().getSsoHook()
                .performAction(activity, control, manager.findTab(activity));
    }
}
