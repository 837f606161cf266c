/*
 * Names pool threads in sequence: ExecutorManager #1, #2, and so on.
 */
package com.garsadex.ssl.vpn.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class ExecutorThreadFactory implements ThreadFactory {
    final ExecutorManager manager;
    private final AtomicInteger threadCounter;

    ExecutorThreadFactory(ExecutorManager manager) {
        this.manager = manager;
        this.threadCounter = new AtomicInteger(1);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement is atomic, so threads created concurrently never share a number.
        return new Thread(runnable, "ExecutorManager #" + threadCounter.getAndIncrement());
    }
}
