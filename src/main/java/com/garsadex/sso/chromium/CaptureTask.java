package com.garsadex.sso.chromium;

import com.garsadex.sso.HierarchyCallback;
import com.garsadex.sso.web.WebPage;

class CaptureTask implements Runnable {

    final HierarchyCallback callback;
    final WebPage page;

    CaptureTask(HierarchyCallback callback, WebPage page) {
        this.callback = callback;
        this.page = page;
    }

    @Override
    public void run() {
        callback.onCaptured(page);
    }
}
