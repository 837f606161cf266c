package com.garsadex.activity;

import android.content.DialogInterface;

/** No-op cancel handler for the password prompt. */
class PasswordCancelListener implements DialogInterface.OnClickListener {
    /** Enclosing prompt dialog. */
    final PasswordPromptDialog owner;

    /**
     * @param owner enclosing prompt dialog
     */
    PasswordCancelListener(PasswordPromptDialog owner) {
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
