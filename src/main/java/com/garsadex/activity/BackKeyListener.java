package com.garsadex.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Cancels the enclosing dialog when the Back key is pressed. */
class BackKeyListener implements DialogInterface.OnKeyListener {
    /** Hosting login activity. */
    final BaseAuthActivity activity;

    /**
     * @param activity enclosing activity
     */
    BackKeyListener(BaseAuthActivity activity) {
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            dialog.cancel();
        }

        return false;
    }
}
