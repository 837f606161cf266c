/*
 * Full-screen form of the password change step, driven like PasswordModificationDialog. The policy
 * text comes from the PASSWORD_POLICY_ERROR_MSG intent extra and may be refined through
 * PasswordPolicyCallback. Each submit replaces any running ChangePwdTask. Success finishes the
 * activity, while failure toasts the message and stays open.
 */
package com.garsadex.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.garsadex.activity.auth.ChangePwdListener;
import com.garsadex.activity.auth.ChangePwdResult;
import com.garsadex.activity.auth.ChangePwdTask;
import com.garsadex.activity.auth.PasswordPolicyTask;
import com.garsadex.activity.view.PasswordModificationListener;
import com.garsadex.activity.view.PasswordModificationView;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.ExecutorManager;
import com.garsadex.ssl.vpn.common.UiStrings;
import com.garsadex.ssl.vpn.common.VpnCommonUtils;

/**
 * <p>
 * 密码策略修改Activity
 * </p>
 */
public class PasswordPolicyActivity extends BaseAuthActivity implements ChangePwdListener, PasswordModificationListener {

	private ChangePwdTask changeTask;
	/**
	 * Package-visible so PasswordPolicyCallback can set its policy text.
	 */
	PasswordModificationView passwordView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyTheme();
		
		// requestFeature must be called before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The keyboard starts hidden, and the window resizes when the keyboard opens so the form
		// stays in view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		passwordView = new PasswordModificationView(this, this, 7);

		setContentView(passwordView);

		String policyMsg = getIntent().getStringExtra("PASSWORD_POLICY_ERROR_MSG");
		// The extra is null if the intent lacks it; the value goes through
		// errorMessageFromRedirect either way.
		policyMsg = VpnCommonUtils.errorMessageFromRedirect(policyMsg);
		passwordView.setPolicyText(policyMsg);
		
		PasswordPolicyTask policyTask = new PasswordPolicyTask(new PasswordPolicyCallback(this));
		
		policyTask.executeOnExecutor(ExecutorManager.getInstance().getExecutor());
	}

	@Override
	public void close() {
		if (changeTask != null) {
			// A change still in flight is cancelled before the activity finishes.
			changeTask.cancel(true);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		/** 在更改密码的过程中禁用返回键 */
		return;
	}
	
	@Override
	public void onModifyPassword(String oldPsw, String newPsw){
		if (changeTask != null) {
			// A new submit cancels the previous task, so only the latest request is tracked.
			changeTask.cancel(true);
		}
		passwordView.hideKeyboard();

		changeTask = new ChangePwdTask(this, oldPsw, newPsw);
		changeTask.executeOnExecutor(ExecutorManager.getInstance().getExecutor());
	}

	@Override
	public void onStart(ChangePwdTask task) {
		showProgress(UiStrings.resources.progressTitle, UiStrings.resources.changingPasswordMessage);
	}

	@Override
	public void onResult(ChangePwdTask task, ChangePwdResult info) {
		dismissProgress();
		
		// Success leaves the screen through close; failure keeps it open for another try.
		if (info.success) {
			close();
		}
		else{
			ToastQueue.getInstance().show(this, info.message, 1L);
		}
	}
}
