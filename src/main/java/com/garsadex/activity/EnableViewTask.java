package com.garsadex.activity;

import android.view.View;

/** Re-enables the bound {@link View}. */
class EnableViewTask implements Runnable {
    /** Outer listener that scheduled this task. */
    final RandCodeDialogRefreshListener owner;

    /** View being toggled. */
    final View view;

    /**
     * @param owner outer listener
     * @param view  widget to enable
     */
    EnableViewTask(RandCodeDialogRefreshListener owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    /**
     * {@inheritDoc} Re-enables the widget.
     */
    @Override
    public void run() {
        view.setEnabled(true);
    }
}
