package com.garsadex.activity;

import android.widget.Toast;

/**
 * Drains the {@link ToastQueue}, displaying each toast with the configured
 * inter-toast delay.
 */
class ToastQueueWorker implements Runnable {
    /** Enclosing queue. */
    final ToastQueue queue;

    /**
     * @param queue parent toast queue
     */
    ToastQueueWorker(ToastQueue queue) {
        this.queue = queue;
    }

    /**
     * {@inheritDoc} Loops while there is remaining input in the toast
     * LinkedBlockingDeque, displaying and waiting as it goes.
     */
    @Override
    public void run() {
        this.queue.running = true;

        while (true) {
            synchronized (this.queue) {
                if (this.queue.queue.size() == 0) {
                    this.queue.worker = null;
                    this.queue.running = false;
                    return;
                }
            }
            if (this.queue.queue.size() > 0) {
                Toast msg = (Toast) this.queue.queue.pop();
                msg.show();
            }

            try {
                Thread.sleep(this.queue.duration);
            } catch (Exception e) {
            }
        }
    }
}
