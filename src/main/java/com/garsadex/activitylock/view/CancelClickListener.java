/*
 * Click handler that calls onCancel on the page's forgotPasswordListener when it is set; while
 * that listener is null, the click does nothing.
 */
package com.garsadex.activitylock.view;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final LockPageView view;

    CancelClickListener(final LockPageView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.forgotPasswordListener != null) {
            view.forgotPasswordListener.onCancel();
        }
    }

}
