package com.garsadex.sso.web;

import com.garsadex.sso.SsoMonitor;
import com.garsadex.sso.chromium.CaptureMode;

class StateChangeTask implements Runnable {

    final String url;
    final CaptureMode source;

    StateChangeTask(String url, CaptureMode source) {
        this.url = url;
        this.source = source;
    }

    @Override
    public void run() {
        SsoMonitor.getInstance().onStateChanged(url, source);
    }
}
