package com.garsadex.vpn.client.service.line;

import android.os.Handler;

/**
 * What the caller of LineSelectManager.startSelection asked for, carried by its selection task
 * back to the result.
 */
class UserTaskInfo {
    final String url;
    final TaskType taskType;
    final NetworkState networkState;
    final SelectLineCallback callback;
    final Handler handler;

    UserTaskInfo(String url, TaskType taskType, NetworkState networkState, SelectLineCallback callback, Handler handler) {
        this.url = url;
        this.taskType = taskType;
        this.networkState = networkState;
        this.callback = callback;
        this.handler = handler;
    }
}
