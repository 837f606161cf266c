/*
 * A SurfaceView tied to a HintView that skips the attach-to-window handling while it has no parent
 * view.
 */
package com.garsadex.sso;

import android.content.Context;
import android.view.SurfaceView;

class HintSurface extends SurfaceView {

    final HintView hintView;

    HintSurface(HintView hv, Context c) {
        super(c);
        hintView = hv;
    }

    @Override
    public void onAttachedToWindow() {
        /* 没有父视图时不执行attach */
        if (getParent() == null) {
            return;
        }
        super.onAttachedToWindow();
    }

}
