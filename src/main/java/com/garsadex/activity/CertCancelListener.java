package com.garsadex.activity;

import android.content.DialogInterface;

/** No-op negative button click for the overwrite confirm dialog. */
class CertCancelListener implements DialogInterface.OnClickListener {
    /** Enclosing cert-management dialog. */
    final CertManageDialog owner;

    /**
     * @param owner enclosing cert-management dialog
     */
    CertCancelListener(CertManageDialog owner) {
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
