package com.garsadex.sso;

import android.content.Context;
import android.widget.FrameLayout;

// 承载HintSurface的提示视图
class HintView extends FrameLayout {

    HintView(Context context) {
        super(context);
    }
}
