/*
 * Activity that shows the SSO verification code screen, using a background image path read from
 * SsoConfig's back_image value. It hands code submissions to VerifyCodeResultListener and ignores
 * the back key.
 */
package com.garsadex.activity;

import android.os.Bundle;
import android.view.Window;

import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activity.view.SSOVerifyCodeView;
import com.garsadex.sso.SsoConfig;

/**
 * <p>
 * SSO验证码验证界面
 * </p><br>
 */
public class SSOVerifyCodeActivity extends BaseAuthActivity {
	private static final String TAG = "SSOVerifyCodeActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyTheme();
		DisplayUtils.updateDisplay(this);
		
		// requestFeature must be called before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		String bkPath = SsoConfig.getValue("back_image");
		SSOVerifyCodeView verifyView = new SSOVerifyCodeView(this, bkPath);
		verifyView.setOnVerifyCodeSubmitListener(new VerifyCodeResultListener(this));
		setContentView(verifyView);
	}
	
	@Override
	public void onBackPressed() {
		/* 在SSO认证过程中禁用返回键 */
	}
}
