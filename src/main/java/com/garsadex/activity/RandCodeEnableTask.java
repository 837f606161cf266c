/*
 * Runnable posted by RandCodeRefreshListener that re-enables the code image view when the
 * five-second refresh lockout ends.
 */
package com.garsadex.activity;

import android.view.View;

class RandCodeEnableTask implements Runnable {
    final RandCodeRefreshListener listener;
    final View view;

    RandCodeEnableTask(RandCodeRefreshListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        view.setEnabled(true);
    }
}
