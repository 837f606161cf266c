package com.garsadex.sso.web;

import android.annotation.SuppressLint;

import com.garsadex.bugreport.easyapp.logger.Log;

class JsEnableTask implements Runnable {
    final PageInjectTask task;
    final SearchOptions pageInfo;

    JsEnableTask(PageInjectTask task, SearchOptions pageInfo) {
        this.task = task;
        this.pageInfo = pageInfo;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void run() {
        if (!task.webView.getSettings().getJavaScriptEnabled()) {
            task.webView.getSettings().setJavaScriptEnabled(true);
        }
        if (pageInfo.caseSensitive) {
            task.controller.applySearch(SearchOptions.EMPTY, pageInfo);
        } else {
            Log.info("SSO-WebViewSSOMonitor", "not interested page: " + task.url);
        }
    }
}
