package com.garsadex.activity;

import android.app.Dialog;
import android.content.Context;

/**
 * Undecorated base dialog used as the host window for the
 * {@link DialogBuilder} dialogs.
 */
@SuppressWarnings("unused")
public class PlainDialog extends Dialog {
    /**
     * @param context context
     */
    public PlainDialog(Context context) {
        super(context);
    }
}
