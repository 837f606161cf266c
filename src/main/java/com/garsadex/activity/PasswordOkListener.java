package com.garsadex.activity;

import android.content.DialogInterface;
import android.widget.EditText;

/** Confirms the entered certificate password and forwards it to the callback. */
class PasswordOkListener implements DialogInterface.OnClickListener {
    /** Enclosing prompt dialog. */
    final PasswordPromptDialog owner;

    /** Password input box. */
    final EditText input;

    /**
     * @param owner enclosing prompt dialog
     * @param input password input box
     */
    PasswordOkListener(PasswordPromptDialog owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String password = input.getText().toString();
        owner.callback.onPasswordEntered(password);
    }
}
