package com.garsadex.sso;

import android.os.SystemClock;

/**
 * 等待多个WebView返回网页结构，全部返回或超时后才截取界面
 */
public class HierarchyMonitor {

    private int pending;
    private final long deadline;

    HierarchyMonitor(int count, int timeoutMs) {
        this.pending = count;
        this.deadline = SystemClock.uptimeMillis() + timeoutMs;
    }

    // 一个WebView的网页结构已返回
    public synchronized void countDown() {
        if (pending > 0) {
            pending--;
        }
    }

    public synchronized boolean isComplete() {
        return pending <= 0;
    }

    public boolean isTimedOut() {
        return SystemClock.uptimeMillis() > deadline;
    }
}
