package com.garsadex.activity;

import android.content.DialogInterface;

/** Confirms the file-overwrite dialog and commits the copy. */
class CertConfirmListener implements DialogInterface.OnClickListener {
    /** Enclosing cert-management dialog. */
    final CertManageDialog owner;

    /**
     * @param owner enclosing cert-management dialog
     */
    CertConfirmListener(CertManageDialog owner) {
        this.owner = owner;
    }

    /**
     * {@inheritDoc} Finishes pending copy.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.confirmCopy();
    }
}
