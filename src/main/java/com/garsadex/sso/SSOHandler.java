package com.garsadex.sso;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// 主线程消息：1 服务器命令，2 发送失败，3 延后截取，4 登录
class SSOHandler extends Handler {

    final SsoMonitor monitor;

    SSOHandler(Looper looper, SsoMonitor monitor) {
        super(looper);
        this.monitor = monitor;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                monitor.onServerCommand(msg);
                break;
            case 2:
                monitor.showPostError(msg.arg1, (String) msg.obj);
                break;
            case 3:
                monitor.onDelayedCapture(msg);
                break;
            case 4:
                monitor.runLogin((LoginStateChange) msg.obj);
                break;
            default:
                break;
        }
    }
}
