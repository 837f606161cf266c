package com.garsadex.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.garsadex.activity.auth.AuthEventListener;
import com.garsadex.activity.auth.AuthDlgView;
import com.garsadex.activity.view.BaseAuthDlgViewImpl;
import com.garsadex.activity.view.DisplayUtils;

/**
 * Base modal dialog showing a single {@link AuthView}, sized to either 60%
 * (landscape) or 90% (portrait) of the screen width.
 */
public class AuthDialog extends Dialog {
    /** Hosted authentication view. */
    private BaseAuthDlgViewImpl view;

    /**
     * Builds a non-cancelable dialog hosting the given view.
     *
     * @param context context
     * @param view    authentication view
     */
    public AuthDialog(Context context, BaseAuthDlgViewImpl view) {
        super(context);

        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);

        this.view = view;
        setContentView(view);

        // calculate dialog size
        android.view.WindowManager.LayoutParams param = this.getWindow()
                .getAttributes();
        int screenWidth = DisplayUtils.getScreenWidth();

        if (screenWidth > DisplayUtils.getScreenHeight()) {
            // landscape
            param.width = (int) (screenWidth * 0.6f);
            param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            // portrait
            param.width = (int) (screenWidth * 0.9f);
            param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        this.getWindow().setAttributes(param);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * @return the hosted AuthView
     */
    public AuthDlgView getAuthView() {
        return this.view;
    }

    /**
     * Registers the authentication listener.
     * @param listener listener to attach
     */
    public void setAuthEventListener(AuthEventListener listener) {
        this.view.setAuthEventListener(listener);
    }
}
