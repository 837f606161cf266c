/*
 * Click handler that calls onRetry on the page's switchUserListener, read at click time, and does
 * nothing while it is null.
 */
package com.garsadex.activitylock.view;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final LockPageView view;

    RetryClickListener(final LockPageView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.switchUserListener != null) {
            view.switchUserListener.onRetry();
        }
    }

}
