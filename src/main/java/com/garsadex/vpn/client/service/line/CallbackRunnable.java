/*
 * Delivers a finished LineSelectionTask's outcome to its listener on the thread that runs it: a
 * non-zero mErrorCode reports failure, while zero reports success with mLineResult.
 */
package com.garsadex.vpn.client.service.line;

class CallbackRunnable implements Runnable {
    final LineSelectionTask task;

    CallbackRunnable(LineSelectionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.mErrorCode != 0) {
            task.mCallback.onSelectFailed(task.mErrorCode, task.mUserTaskInfo);
        } else {
            task.mCallback.onSelectSuccess(task.mLineResult, task.mUserTaskInfo);
        }
    }
}
