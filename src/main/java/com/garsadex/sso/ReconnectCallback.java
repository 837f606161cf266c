package com.garsadex.sso;

public interface ReconnectCallback {

    // true: 继续录制，false: 结束录制
    void onReconnectResult(boolean startRecord);
}
