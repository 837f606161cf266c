/*
 * Process-wide thread pool reached through a singleton held by ExecutorManagerHolder; callers
 * submit work via getExecutor(), and threads are named by ExecutorThreadFactory. The constructor
 * is package-private, so code outside this package must use getInstance.
 */
package com.garsadex.ssl.vpn.common;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorManager {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = (cpuCount * 2) + 1;

    /**
     * With 4 CPUs there are 5 core and 9 max threads; extra threads start only once the 128-slot
     * queue is full, idle extras stop after 1 second, and with all 9 busy and the queue full the
     * default policy throws RejectedExecutionException.
     */
    private Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128), new ExecutorThreadFactory(this));

    public static ExecutorManager getInstance() {
        return ExecutorManagerHolder.instance;
    }

    public Executor getExecutor() {
        return executor;
    }

    ExecutorManager() {
    }
}
