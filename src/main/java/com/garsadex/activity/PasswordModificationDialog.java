/*
 * Non-cancellable dialog for changing a password. On creation it shows policy text parsed from the
 * failure message, then starts PasswordPolicyTask, whose callback may replace that text. Each
 * submit cancels any running ChangePwdTask and starts a new one. The task reports its start and
 * result back here, which shows and clears the activity's progress dialog and then either closes
 * on success or toasts the failure message.
 */
package com.garsadex.activity;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

import com.garsadex.activity.auth.ChangePwdListener;
import com.garsadex.activity.auth.ChangePwdResult;
import com.garsadex.activity.auth.ChangePwdTask;
import com.garsadex.activity.auth.PasswordPolicyTask;
import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activity.view.PasswordModificationListener;
import com.garsadex.activity.view.PasswordModificationView;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.ExecutorManager;
import com.garsadex.ssl.vpn.common.UiStrings;
import com.garsadex.ssl.vpn.common.VpnCommonUtils;

/**
 * <p>
 * 密码修改Dialog<br>
 * </p>
 */

public class PasswordModificationDialog extends Dialog implements ChangePwdListener, PasswordModificationListener {

	/**
	 * Holds only the newest change request; earlier ones are cancelled before being replaced.
	 */
	private ChangePwdTask task;
	/**
	 * Package-visible so PasswordModificationCallback can update the policy text.
	 */
	final PasswordModificationView view;
	private final BaseAuthActivity activity;

	public PasswordModificationDialog(BaseAuthActivity activity, String changePwdFailMessage) 
	{
		super(activity, DisplayUtils.getDialogTheme(activity));
		this.activity = activity;
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		view = new PasswordModificationView(activity, this, 7);
		setContentView(view);
		DisplayUtils.configureDialog(activity, this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		String policyMessage = VpnCommonUtils.errorMessageFromRedirect(changePwdFailMessage);
		view.setPolicyText(policyMessage);
		
		PasswordPolicyTask policyTask = new PasswordPolicyTask(new PasswordModificationCallback(this));
		// The policy lookup runs on the shared executor, so the constructor returns before any
		// refined text arrives.
		policyTask.executeOnExecutor(ExecutorManager.getInstance().getExecutor());
	}

	@Override
	public void close() {
		if (task != null) {
			// Cancels a change that is still running before the dialog goes away.
			task.cancel(true);
		}
		cancel();
	}
	
	@Override
	public void onModifyPassword(String oldPsw, String newPsw){
		if (task != null) {
			// A second submit supersedes the first, so the dialog tracks only the latest request.
			task.cancel(true);
		}
		// The keyboard is hidden before onStart brings up the progress dialog.
		view.hideKeyboard();
		
		task = new ChangePwdTask(this, oldPsw, newPsw);
		task.executeOnExecutor(ExecutorManager.getInstance().getExecutor());
	}

	@Override
	public void onStart(ChangePwdTask task) {
		activity.showProgress(UiStrings.resources.progressTitle, UiStrings.resources.changingPasswordMessage);
	}

	@Override
	public void onResult(ChangePwdTask task, ChangePwdResult info) {
		activity.dismissProgress();
		if (!info.success) {
			// On failure the dialog stays open, so the user can try again.
			ToastQueue.getInstance().show(activity, info.message, 1L);
		} else {
			close();
		}
	}

	/**
	 * The empty body swallows the back key, so the dialog is left only through close, which also
	 * runs after a successful change.
	 */
	@Override
	public void onBackPressed() {
	}
}
