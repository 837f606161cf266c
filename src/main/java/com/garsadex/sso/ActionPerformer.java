package com.garsadex.sso;

import android.app.Activity;
import android.view.View;

public interface ActionPerformer {

    /**
     * 在Activity中执行一个控件操作
     *
     * @param target
     *            执行操作的Activity
     * @param control
     *            此控件保存了操作信息，比如点击一个按钮，或者输入了一个字符串
     * @param view
     *            目标控件
     */
    public boolean performAction(Activity target,SsoControl control,View view);

}
