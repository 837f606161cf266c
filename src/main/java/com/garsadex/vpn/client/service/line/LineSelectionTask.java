/*
 * Runs one line selection for a URL on its own worker thread through native selector calls. It
 * reports the outcome to a LineSelectionListener either directly on the reporting thread or by
 * posting CallbackRunnable to the caller's Handler. start creates the thread once, and that thread
 * runs run, which creates, drives and finally destroys the native selector. cancel may be called
 * from another thread at any time: under the same lock it sets a flag, drops a posted callback and
 * asks the native selector to stop if one exists.
 */
package com.garsadex.vpn.client.service.line;

import android.os.Handler;

import com.garsadex.vpn.client.service.log.SafeLog;

import java.util.Arrays;

/**
 * 外部调用此类，可以启动一个选路任务
 */
public class LineSelectionTask {
    private static final String TAG = "LineSelectionTask";
    /// 主机的URL
    private final String mInputUrl;
    /// 回调所用的消息循环处理
    private final Handler mHandler;
    /// 运行在mHandler所在线程中的回调任务
    private final Runnable mCallbackRunnable;
    /// 在成功或者失败时调用对应的回调函数
    final LineSelectionListener mCallback;
    /// 是否已经被取消了
    private boolean mCanceled;
    /// 底层选路模块的句柄
    private long mNativeSelector;
    /**
     * Non-null once start has run; it is used only to reject a second start.
     */
    private Thread mThread;

    ///记录返回成功之后的结果
    LineSelectResult mLineResult;
    ///错误码
    int mErrorCode = 0;
    UserTaskInfo mUserTaskInfo;

    public LineSelectionTask(UserTaskInfo info, LineSelectionListener callback) {
        if (info == null || callback == null) {
            throw new IllegalArgumentException("callback cannot be empty/null");
        }
        mCallbackRunnable = new CallbackRunnable(this);
        mUserTaskInfo = info;
        mInputUrl = info.url;
        mHandler = info.handler;
        this.mCallback = callback;
    }

    /**
     * 启动选路任务，不能启动多次
     */
    public synchronized void start() {
        if (null != mThread) {
            throw new IllegalStateException("cannot start LineSelectionTask twice");
        }
        mThread = new Thread(new SelectionRunnable(this), "LineSelectionTaskThread");
        mThread.start();
    }

    /**
     * 在选路完成之前取消本任务
     */
    public synchronized void cancel() {
        mCanceled = true;
        /// 阻止后续的Callback调用
        if (null != mHandler) {
            // Removes a callback that was already posted but has not yet run.
            mHandler.removeCallbacks(mCallbackRunnable);
        }
        /// 取消底层的任务执行
        if (mNativeSelector != 0) {
            cancelSelectorNative(mNativeSelector);
        }
    }

    final void run() {
        // The cancel check and the native creation share the lock with cancel. A cancel therefore
        // either prevents creation or sees the new handle and can stop it.
        synchronized (this) {
            if (mCanceled) {
                return;
            }
            mNativeSelector = createSelectorNative(mInputUrl);
            if (0 == mNativeSelector) {
                // -5 is reported both when no selector can be created and when the native
                // selection reports failure.
                dispatchSelectLineFailed(-5);
                return;
            }
        }
        // The long native selection runs outside the lock, so cancel is not blocked and can call
        // cancelSelectorNative in the meantime.
        try {
            if (!performLineSelectionNative(mNativeSelector)) {
                SafeLog.error(TAG, "native callback failed");
                dispatchSelectLineFailed(-5);
            }
        } finally {
            // The handle is destroyed and zeroed under the lock, so a later cancel skips the
            // native cancel instead of using a released handle.
            synchronized (this) {
                destroySelectorNative(mNativeSelector);
                mNativeSelector = 0;
            }
        }
    }

    private void dispatchSelectLineFailed(final int code) {
        SafeLog.error(TAG, "dispatchSelectLineFailed() called with: " + "code = [" + code + "]");
        synchronized (this) {
            // After cancel, no failure is reported.
            if (mCanceled) {
                return;
            }
        }
        // Without a Handler the listener runs on the current thread, which for run is the worker
        // thread.
        if (null == mHandler) {
            mCallback.onSelectFailed(code, mUserTaskInfo);
        } else {
            // The code is stored in the task before posting, because CallbackRunnable reads it
            // from the task on the handler thread.
            mErrorCode = code;
            mHandler.post(mCallbackRunnable);
        }
    }

    private void dispatchSelectLineSuccess(final String selectedUrl,
                                           final String vpnAddr, final int lineType, final String[] candidates) {
        SafeLog.debug(TAG, "dispatchSelectLineSuccess() called with: " + "selectedUrl = [" + selectedUrl + "], ipUrl = ["
                + vpnAddr + "], type = [" + lineType + "], candidates = [" + Arrays.toString(candidates) + "]");
        final LineSelectResult result = new LineSelectResult(selectedUrl, lineType, vpnAddr, candidates);
        synchronized (this) {
            if (mCanceled) {
                return;
            }
        }
        if (null == mHandler) {
            mCallback.onSelectSuccess(result, mUserTaskInfo);
        } else {
            // Resetting mErrorCode to zero makes CallbackRunnable take the success branch.
            mErrorCode = 0;
            mLineResult = result;
            mHandler.post(mCallbackRunnable);
        }
    }

    // -----------------  SDK底层方法调用-----------------------

    /**
     * 底层方法，创建一个选路任务
     *
     * @return 0返回失败
     */
    private native long createSelectorNative(String inputUrl);

    /**
     * 底层方法，执行线路选择过程
     *
     * @param nativeSelector 本地选路句柄
     * @return 是否成功
     */
    private native boolean performLineSelectionNative(long nativeSelector);

    /**
     * 底层方法，销毁一个选路任务
     *
     * @param nativeSelector 选路任务的句柄
     */
    private native void destroySelectorNative(long nativeSelector);

    /**
     * 取消选路任务的执行
     *
     * @param nativeSelector 选路任务的句柄
     */
    private native void cancelSelectorNative(long nativeSelector);
}
