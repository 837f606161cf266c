/*
 * Dialog button handler that closes the dialog first and then tells the OAuth2Intents instance it
 * was dismissed.
 */
package com.garsadex.sso2;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final OAuth2Intents intents;

    DismissClickListener(OAuth2Intents auth2Intents) {
        this.intents = auth2Intents;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.intents.onDismissed();
    }
}
