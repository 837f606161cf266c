/*
 * Reports a dialog's cancellation to an ActionCallback as a negative answer, passing back the
 * request code the listener was built with.
 */
package com.garsadex.activity;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnCancelListener {
    final BaseAuthActivity activity;
    final ActionCallback listener;
    final int code;

    CancelDialogListener(BaseAuthActivity activity, ActionCallback listener, int code) {
        this.activity = activity;
        this.listener = listener;
        this.code = code;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With a null listener, cancelling has no further effect.
        if (listener != null) {
            listener.onNegative(code);
        }
    }
}
