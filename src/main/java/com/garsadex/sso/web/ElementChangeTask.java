package com.garsadex.sso.web;

import com.garsadex.sso.SsoMonitor;

class ElementChangeTask implements Runnable {

    final String url;
    final WebElement element;
    final String data;

    ElementChangeTask(String url, WebElement element, String data) {
        this.url = url;
        this.element = element;
        this.data = data;
    }

    @Override
    public void run() {
        SsoMonitor.getInstance().onElementChanged(url, element, data);
    }
}
