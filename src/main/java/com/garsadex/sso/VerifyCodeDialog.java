/*
 * Shows a non-cancelable alert with a four-digit code field and Confirm and Cancel buttons, and
 * relays the outcome to a ResultCallback. Confirm hands the code to VerifyTask through
 * ConfirmClickListener, and Cancel reports false. show() may be called again to retry, and each
 * call builds a new field and dialog.
 */
package com.garsadex.sso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.garsadex.activity.view.NumberEditView;
import com.garsadex.ssl.vpn.common.LocaleResources;

import java.lang.ref.WeakReference;

public class VerifyCodeDialog {

  /**
   * Held weakly so the dialog does not keep the activity alive; getActivity returns null once the
   * activity is collected.
   */
  private final WeakReference activityRef;
  private final ResultCallback listener;
  private AlertDialog dialog;
  /**
   * Themed context used to build the alert, and also the toasts and the progress dialog in the
   * listeners and VerifyTask.
   */
  final Context context;

  public VerifyCodeDialog(Activity activity, ResultCallback listener) {
    this.activityRef = new WeakReference(activity);
    this.context = new DialogThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
    this.listener = listener;
  }

  public void show() {
    // The 4 matches the length check in ConfirmClickListener.
    NumberEditView codeView = new NumberEditView(context, 4);
    // The dialog is not cancelable, so the back key or an outside tap cannot close it and only the
    // two buttons end it.
    dialog = new AlertDialog.Builder(context)
            .setTitle(LocaleResources.resources.verifyCodeTitle)
            .setView(codeView)
            .setPositiveButton(LocaleResources.resources.confirmButtonText, new ConfirmClickListener(this, codeView))
            .setNegativeButton(LocaleResources.resources.cancelButtonText, new CancelClickListener(this))
            .setCancelable(false)
            .create();
    codeView.requestFocus();
    Window window = dialog.getWindow();
    if (window != null) {
      // Asks for the soft keyboard to be visible when the window appears, so typing can start at
      // once.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    dialog.show();
  }

  public void dismiss() {
    if (dialog != null) {
      this.dialog.dismiss();
    }
  }

  public boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }

  public Activity getActivity() {
    return (Activity) activityRef.get();
  }

  /**
   * A null listener silently drops the result.
   */
  final void notifyListener(boolean success) {
    if (this.listener != null) {
      this.listener.onResult(success);
    }
  }
}
