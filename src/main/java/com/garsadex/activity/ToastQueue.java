package com.garsadex.activity;

import android.content.Context;
import android.widget.Toast;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Singleton queue that shows toast notifications one after another.
 * A background worker drains the queue so that messages do not stack on
 * top of one another.
 */
public class ToastQueue {
    /** Single instance (double-checked locking). */
    private static ToastQueue instance = null;

    /** Pending toasts awaiting display. */
    volatile LinkedBlockingDeque queue = new LinkedBlockingDeque();

    /** Currently queued worker thread (null when idle). */
    volatile Thread worker;

    /** Hold time per toast in milliseconds. */
    long duration = 2000L;

    /** True while the worker is draining the queue. */
    volatile boolean running = false;

    /** Private constructor -- use {@link #getInstance()}. */
    private ToastQueue() {
    }

    /**
     * Lazily creates the queue instance.
     *
     * @return the singleton ToastQueue
     */
    public static ToastQueue getInstance() {
        if (instance == null) {
            synchronized (ToastQueue.class) {
                if (instance == null) {
                    instance = new ToastQueue();
                }
            }
        }

        return instance;
    }

    /**
     * Builds a toast with the given content and enqueues it, starting the
     * worker if needed.
     *
     * @param context   source context
     * @param content   toast text
     * @param durationMs display time in ms
     */
    public void show(Context context, String content, long durationMs) {
        Toast msg = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        this.duration = durationMs;
        this.enqueue(msg);
    }

    /**
     * Adds the toast to the internal deque and kicks the worker if needed.
     *
     * @param msg toast to enqueue
     */
    private synchronized void enqueue(Toast msg) {
        this.queue.add(msg);
        this.startWorker();
    }

    /**
     * Starts the background worker when it is not already running.
     */
    private void startWorker() {
        if (this.running || this.worker != null) {
            return;
        }

        // start worker thread
        this.worker = new Thread(new ToastQueueWorker(this));
        this.worker.start();
    }
}
