package com.garsadex.activity.view;

import java.util.TimerTask;

/** 每秒一次, 把倒计时交给界面线程的CountdownHandler */
class RegetCountdownTask extends TimerTask {
    final SmsAuthViewImpl view;

    RegetCountdownTask(SmsAuthViewImpl view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.handler.sendEmptyMessage(0);
    }
}
