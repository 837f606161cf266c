package com.garsadex.sso;

import android.content.Context;
import android.view.ContextThemeWrapper;

// 给对话框套用指定主题的Context
class DialogThemeWrapper extends ContextThemeWrapper {

    DialogThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
