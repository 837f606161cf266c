/*
 * Button listener for the certificate import dialog whose click calls
 * ImportCertActivity.copySelected.
 */
package com.garsadex.activity;

import android.content.DialogInterface;

class ImportCertDismissListener implements DialogInterface.OnClickListener {
    final ImportCertActivity activity;

    ImportCertDismissListener(ImportCertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.copySelected();
    }
}
