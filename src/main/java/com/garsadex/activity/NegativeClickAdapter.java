package com.garsadex.activity;

import android.content.DialogInterface;
import android.view.View;

/** Forwards a negative-button click from the inflated view to the caller. */
class NegativeClickAdapter implements android.view.View.OnClickListener {
    /** Hosting builder. */
    final DialogBuilder builder;

    /** Dialog being interacted with. */
    final PlainDialog dialog;

    /**
     * @param builder hosting builder
     * @param dialog  dialog being interacted with
     */
    NegativeClickAdapter(DialogBuilder builder, PlainDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        builder.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
