package com.garsadex.sso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.garsadex.ssl.vpn.common.LocaleResources;

import java.lang.ref.WeakReference;

/**
 * 录制多次失败后弹出：继续录制或者结束录制
 */
public class ReconnectDialog {

    private final WeakReference activityRef;
    private final ReconnectCallback callback;
    private AlertDialog dialog;
    final Context context;

    public ReconnectDialog(Activity activity, ReconnectCallback callback) {
        this.activityRef = new WeakReference(activity);
        this.context = new DialogThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
        this.callback = callback;
    }

    public void show2() {
        dialog = new AlertDialog.Builder(context)
                .setTitle(LocaleResources.resources.ssoRecording)
                .setMessage(LocaleResources.resources.recordingTimedOut)
                .setPositiveButton(LocaleResources.resources.btnContinue, new ReconnectClickListener(this, true))
                .setNegativeButton(LocaleResources.resources.finishButton, new ReconnectClickListener(this, false))
                .setCancelable(false)
                .create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public Activity getActivity() {
        return (Activity) activityRef.get();
    }

    final void notifyCallback(boolean startRecord) {
        if (callback != null) {
            callback.onReconnectResult(startRecord);
        }
    }
}
