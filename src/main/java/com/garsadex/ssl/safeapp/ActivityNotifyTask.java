/*
 * Runnable that shows a notice toast through ToastQueue on the hooked application's base context,
 * with the localized notice text and its stored code, on whatever thread runs it.
 */
package com.garsadex.ssl.safeapp;

import com.garsadex.activity.ToastQueue;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.ssl.vpn.common.LocaleResources;

class ActivityNotifyTask implements Runnable {
    final CryptoFilesManager manager;
    final int code;

    ActivityNotifyTask(CryptoFilesManager manager, int code) {
        this.manager = manager;
        this.code = code;
    }

    @Override
    public void run() {
        ToastQueue.getInstance().show(HookedApplication.getInstance().getBaseContext(),
                                      LocaleResources.resources.noticeText,
                                      this.code);
    }
}
