/*
 * Activity that fetches a random code image from the VPN client, shows it in RandCodeView and
 * returns the typed code to its caller. It registers as the client's data delegate in onCreate and
 * clears that in onDestroy, so images reach onData only while the activity exists. Entering a code
 * finishes with RESULT_OK and the code under randcode; closing finishes with RESULT_CANCELED.
 */
package com.garsadex.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;

import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activity.view.RandCodeEventListener;
import com.garsadex.activity.view.RandCodeView;
import com.garsadex.ssl.safeapp.SafeAppVpnManager;
import com.garsadex.ssl.vpn.VpnAuthenticator;
import com.garsadex.ssl.vpn.DataDelegate;

import java.io.ByteArrayInputStream;

/**
 * <p>
 * 验证从服务器拉取的检验码Activity
 * </p><br>
 */
public class RandCodeActivity extends BaseAuthActivity implements RandCodeEventListener, DataDelegate {

	private RandCodeView view = null;
	
	/**
	 * Static so RandCodeRefreshListener can request a new image without holding the activity.
	 */
	static VpnAuthenticator vpnClient = SafeAppVpnManager.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyTheme();
		DisplayUtils.updateDisplay(this);
		
		// requestFeature must come before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		view = new RandCodeView(this);
		view.setRandCodeEventListener(this);
		// Tapping the image asks for a fresh one, and the tap stays disabled for five seconds.
		view.setOnRandCodeClickListener(new RandCodeRefreshListener(this));
		setContentView(view);
		
		// The delegate is set before the request, so the reply can reach onData.
		vpnClient.setDelegateExt(this);
		vpnClient.vpnGetRndCode();
	}

	@Override
	protected void onDestroy() {
		// Clearing the delegate stops image data from reaching a destroyed activity.
		vpnClient.setDelegateExt(null);
		super.onDestroy();
	}

	@Override
	public void onData(byte[] rndData) {
		// createFromStream returns null if the bytes cannot be decoded as an image.
		Drawable img = Drawable.createFromStream(new ByteArrayInputStream(rndData), "rand_code");
		view.setImgRandCode(img);
	}

	@Override
	public void close() {
		/* 取消登录 */
		setResult(RESULT_CANCELED);
		view.hideKeyboard();
		finish();
	}

	@Override
	public void onRandCodeEntered(String randCode) {
		/* 输入框校验通过 */
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putString("randcode", randCode);
		intent.putExtras(data);
		setResult(RESULT_OK, intent);
		view.hideKeyboard();
		finish();
	}
}
