package com.garsadex.activity;

import android.content.DialogInterface;

/** Forwards a dialog button click to the callback's positive action. */
class ActionClickListener implements DialogInterface.OnClickListener {
    /** Hosting login activity. */
    final BaseAuthActivity activity;

    /** Callback notified of the click. */
    final ActionCallback callback;

    /** Position index forwarded to the callback. */
    final int index;

    /**
     * @param activity enclosing activity
     * @param callback action callback
     * @param index    position passed to the callback
     */
    ActionClickListener(BaseAuthActivity activity, ActionCallback callback,
            int index) {
        this.activity = activity;
        this.callback = callback;
        this.index = index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callback != null) {
            callback.onPositive(index);
        }
    }
}
