package com.garsadex.sso;

import com.garsadex.sso.web.WebPage;

/**
 * 网页截取完成后，把网页交给主线程继续截取界面
 */
public class HierarchyCallback {

    final SsoMonitor monitor;
    final int maxSize;

    HierarchyCallback(SsoMonitor monitor, int maxSize) {
        this.monitor = monitor;
        this.maxSize = maxSize;
    }

    public void onCaptured(WebPage page) {
        monitor.handler.obtainMessage(3, 0, maxSize, page).sendToTarget();
    }
}
