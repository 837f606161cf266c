/*
 * Click handler for the warning view's button that opens the login screen through WorkConfig only
 * while the view's mode is 1, reading the mode at click time.
 */
package com.garsadex.activitylock.view;

import android.view.View;

import com.garsadex.awork.WorkConfig;

class WarningButtonListener implements View.OnClickListener {
    final LockWarningView view;

    WarningButtonListener(final LockWarningView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.mode == 1) {
            WorkConfig.startAworkLoginActivity(view.getContext());
            return;
        }
    }
}
