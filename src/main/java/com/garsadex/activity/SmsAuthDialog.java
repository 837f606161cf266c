package com.garsadex.activity;

import android.content.Context;

import com.garsadex.activity.auth.AuthDlgView;
import com.garsadex.activity.auth.SmsAuthListener;
import com.garsadex.activity.auth.SmsAuthView;
import com.garsadex.activity.view.SmsAuthViewImpl;

/**
 * SMS authentication dialog that wraps {@link SmsAuthViewImpl}.
 */
public class SmsAuthDialog extends AuthDialog {

    /** SMS auth view owned by this dialog. */
    private SmsAuthViewImpl smsAuthView = null;

    /**
     * @return the contained AuthView
     */
    @Override
    public AuthDlgView getAuthView() {
        return this.getSmsAuthView();
    }

    /**
     * Builds the SMS auth dialog with a send-SMS countdown of the given
     * length.
     *
     * @param context        context
     * @param regetIntervalS resend interval
     */
    public SmsAuthDialog(Context context, int regetIntervalS) {
        super(context, new SmsAuthViewImpl(context, regetIntervalS));
        this.smsAuthView = (SmsAuthViewImpl) super.getAuthView();
    }

    /**
     * @return the SmsAuthView this dialog wraps
     */
    public SmsAuthView getSmsAuthView() {
        return this.smsAuthView;
    }

    /**
     * Registers the SMS authentication listener.
     * @param listener listener to attach
     */
    public void setSmsAuthListener(SmsAuthListener listener) {
        this.smsAuthView.setSmsAuthEventListener(listener);
    }

    /**
     * Resets the resend timeout before delegating to super.
     */
    @Override
    protected void onStop() {
        this.smsAuthView.setRegetTimeout(0);
        super.onStop();
    }
}
