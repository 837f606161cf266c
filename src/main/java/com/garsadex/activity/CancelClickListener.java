/*
 * Dialog button listener that cancels the dialog, so any cancel listener registered on that dialog
 * runs next.
 */
package com.garsadex.activity;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final BaseAuthActivity activity;

    CancelClickListener(BaseAuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
