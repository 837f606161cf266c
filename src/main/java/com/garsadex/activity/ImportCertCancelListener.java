/*
 * Button listener for the certificate import dialog. Its click handler has an empty body, so a
 * click leaves the activity untouched.
 */
package com.garsadex.activity;

import android.content.DialogInterface;

class ImportCertCancelListener implements DialogInterface.OnClickListener {
    final ImportCertActivity activity;

    ImportCertCancelListener(ImportCertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
