/*
 * Dialog version of the random code step, with the same image fetch and refresh as
 * RandCodeActivity. The entered code goes to an InputCallback instead of an activity result. The
 * VPN client delegate is set in the constructor and cleared on both close and code entry.
 */
package com.garsadex.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
 * 验证从服务器拉取的检验码Dialog
 * </p><br>
 */
public class RandCodeDialog extends Dialog implements RandCodeEventListener, DataDelegate {

	private RandCodeView view = null;
	
	/**
	 * Static so RandCodeDialogRefreshListener can request new images through the class.
	 */
	static VpnAuthenticator vpnClient = SafeAppVpnManager.getInstance();
	private InputCallback callback = null;
	
	public RandCodeDialog(Context context, InputCallback callback) {
		super(context, DisplayUtils.getDialogTheme(context));
		this.callback = callback;
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Back and outside touches cannot dismiss the dialog, so the view's close and entry events
		// end it.
		setCancelable(false);
		view = new RandCodeView(context);
		setContentView(view);
		DisplayUtils.configureDialog(context, this);
		
		view.setRandCodeEventListener(this);
		view.setOnRandCodeClickListener(new RandCodeDialogRefreshListener(this));
		
		// The delegate is registered before requesting the code, so the image arrives through
		// onData.
		vpnClient.setDelegateExt(this);
		vpnClient.vpnGetRndCode();
	}

	@Override
	public void close() {
		view.hideKeyboard();
		vpnClient.setDelegateExt(null);
		cancel();
	}

	@Override
	public void onRandCodeEntered(String randCode) {
		view.hideKeyboard();
		// Clearing the delegate before the callback keeps later image data away from a dialog that
		// is closing.
		vpnClient.setDelegateExt(null);
		cancel();
		
		// With a null callback, the dialog just ends without passing the code on.
		if (callback == null) {
			return;
		}
		callback.onInput(randCode);
	}

	@Override
	public void onData(byte[] rndData) {
		Drawable img = Drawable.createFromStream(new ByteArrayInputStream(rndData), "rand_code");
		view.setImgRandCode(img);
	}
}
