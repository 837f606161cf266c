/*
 * Thread body used by LineSelectionTask.start; it only calls the task's run.
 */
package com.garsadex.vpn.client.service.line;

class SelectionRunnable implements Runnable {
    final LineSelectionTask task;

    SelectionRunnable(LineSelectionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
