/*
 * Dialog form of the NextPass step. It shows NextPassAuthView, forwards submitted credentials to a
 * LoginListener, and registers a callback with the AuthManager singleton that closes the dialog on
 * any auth failure. The callback is added in the constructor and removed in onCancel.
 */
package com.garsadex.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garsadex.activity.event.AuthEventListener;
import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activity.view.LoginListener;
import com.garsadex.activity.view.NextPassAuthView;
import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.UiStrings;

/**
 * <p>
 * NextPass认证Dialog<br>
 * </p>
 */

public class NextPassAuthDialog extends Dialog implements AuthEventListener {

	private AuthManager authManager = null;
	private NextPassAuthView view = null;
	private LoginListener callback = null;
	private Context context = null;
	
	/**
	 * Kept in a field so the same instance can later be removed from AuthManager.
	 */
	private final AuthCallback authCallback = new NextPassAuthDismissCallback(this);
	
	public NextPassAuthDialog(Context context, LoginListener callback) {
		super(context, DisplayUtils.getDialogTheme(context));
		this.context = context;
		this.callback = callback;
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Back and outside touches cannot dismiss the dialog; the view's cancel event and auth
		// failure are the ways shown here to close it.
		setCancelable(false);

		view = new NextPassAuthView(context);
		setContentView(view);
		view.setEventListener(this);
		authManager = AuthManager.getInstance();
		authManager.addListener(authCallback);
		DisplayUtils.configureDialog(context, this);
		// Keeps the soft keyboard open while the dialog is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onCancel() {
		cancel();
		// Unregistering stops later auth events from reaching a dialog that is already cancelled.
		authManager.removeListener(authCallback);
	}

	@Override
	public void onSubmit(String username, String password) {
		// A null or empty user name is rejected with a toast, while an empty password is still
		// passed on.
		if (username == null || username.length() == 0) {
			Toast.makeText(context, UiStrings.resources.usernameEmptyMessage, Toast.LENGTH_SHORT).show();
			return;
		}
		callback.onLogin(username, password, false, false, false);
	}
}
