package com.garsadex.activity.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** 重新获取短信的倒计时: 每次减一秒, 到0时停止计时并恢复按钮 */
class CountdownHandler extends Handler {
    final SmsAuthViewImpl view;

    CountdownHandler(SmsAuthViewImpl view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        this.view.regetTimeout--;
        if (this.view.regetTimeout > 0) {
            this.view.updateButtonText(this.view.regetTimeout);
        } else {
            this.view.setRegetTimeout(0);
        }
    }
}
