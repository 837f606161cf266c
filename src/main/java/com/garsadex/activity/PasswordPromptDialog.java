package com.garsadex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.ssl.vpn.PasswordInputListener;
import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.ssl.vpn.common.LocaleResources;

/**
 * Password prompt dialog used to collect the password for a certificate.
 */
public class PasswordPromptDialog {
    /** Dialog context. */
    Context context = null;

    /** Callback notified of the captured password. */
    PasswordInputListener callback = null;

    /**
     * @param context  context
     * @param callback callback notified of the captured password
     */
    public PasswordPromptDialog(Context context, PasswordInputListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Builds and shows the password prompt dialog.
     */
    public void show() {
        // add certificate password input dialog
        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tipView = new TextView(this.context);
        tipView.setText(LocaleResources.resources.CERT_PASS_INPUT_PROMPT);
        DisplayUtils.applyTextStyle(tipView, false);

        final EditText editText = new EditText(this.context);
        editText.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        editText.requestFocus();

        layout.addView(tipView);
        layout.addView(editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(LocaleResources.resources.CERT_PASS_DLG_TITLE);
        builder.setView(layout);
        builder.setPositiveButton(LocaleResources.resources.CONFIRM,
                new PasswordOkListener(this, editText));
        builder.setNegativeButton(LocaleResources.resources.CANCEL,
                new PasswordCancelListener(this));

        AlertDialog passDlg = builder.create();
        if (DisplayUtils.getScreenHeight() > DisplayUtils.getScreenWidth()) {
            // let the soft keyboard show for the input box
            passDlg.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            passDlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        passDlg.show();
    }
}
