/*
 * Builds a vertical login form with a user-name field, a password field and a login button, and
 * can add a row of remember-password and auto-login check boxes below them. When either box is
 * shown, the constructor fills both fields from PasswordStorage.loadPassword and ticks the boxes
 * to match what was stored. A stored auto-login flag only arms autoLoginPending. Nothing is
 * submitted until the caller registers a listener with setOnLoginClickListener and then calls
 * autoLogin, which fires that listener through a simulated button click.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.PasswordStorage;
import com.garsadex.ssl.vpn.common.ThemeColors;

import java.util.Map;

public class PasswordAuthView extends LinearLayout {
	private EditText userNameEdit;
	private EditText passwordEdit;
	private FlatButton loginButton;
	/**
	 * Set only in the constructor, when the loaded entry carries the auto-login value "1".
	 * autoLogin reads it.
	 */
	private boolean autoLoginPending = false;

	/**
	 * Both stay null unless the matching constructor flag was true, so every read must null-check
	 * them as isRememberChecked and isAutoLoginChecked do. Those two report false for a box that
	 * was never built.
	 */
	CheckBox rememberCheckBox;
	CheckBox autoLoginCheckBox;
	
	public PasswordAuthView(Context context, boolean bShowSavePwdCheck, boolean bShowAutoLoginCheck) {
		super(context);
		// ViewGroups skip their own drawing by default. Clearing that flag lets this view's own
		// drawing run.
		this.setWillNotDraw(false);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// One params object is shared by both fields and the button, so all three get a 5dp top
		// margin and a fixed 48dp height.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		layoutParams.setMargins(0, DisplayUtils.dpToPx(5), 0, 0);
		layoutParams.height = DisplayUtils.dpToPx(48);
		userNameEdit = new RoundEditText(context, LocaleResources.resources.userNameHint);
		userNameEdit.setLayoutParams(layoutParams);
		this.addView(userNameEdit);
		
		passwordEdit = new RoundEditText(context, LocaleResources.resources.passwordHint);	
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setLayoutParams(layoutParams);
		this.addView(passwordEdit);		
		
		loginButton = new FlatButton(context, LocaleResources.resources.loginText);
		loginButton.setLayoutParams(layoutParams);		
		this.addView(loginButton);
		
		// With neither box requested, the constructor returns before stored credentials are
		// loaded, so both fields start empty.
		if (!bShowAutoLoginCheck && !bShowSavePwdCheck) {
			return;
		}	
		
		// Showing auto-login forces the remember box on too, so auto-login never appears without
		// it.
		if (bShowAutoLoginCheck)
			bShowSavePwdCheck = true;
		
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.rightMargin = DisplayUtils.dpToPx(16.0f);
		if (bShowSavePwdCheck) {
			rememberCheckBox = new CheckBox(context);
			rememberCheckBox.setText(LocaleResources.resources.rememberPasswordText);
			rememberCheckBox.setTextColor(ThemeColors.GREEN_BRIGHT);
			// The right margin and the check listener are applied only when both boxes share the
			// row. A lone remember box gets neither.
			if (bShowAutoLoginCheck) {
				rememberCheckBox.setLayoutParams(layoutParams);
				rememberCheckBox.setOnCheckedChangeListener(new RememberCheckListener(this));
			}			
			ll.addView(rememberCheckBox);
		}

		// Fresh params give the auto-login box a 16dp left margin without changing the right
		// margin already applied to the remember box.
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = DisplayUtils.dpToPx(16.0f);
		if (bShowAutoLoginCheck) {
			autoLoginCheckBox = new CheckBox(context);
			autoLoginCheckBox.setText(LocaleResources.resources.autoLoginText);
			autoLoginCheckBox.setTextColor(ThemeColors.GREEN_SUCCESS);
			autoLoginCheckBox.setLayoutParams(layoutParams);
			autoLoginCheckBox.setOnCheckedChangeListener(new AutoLoginCheckListener(this));
			ll.addView(autoLoginCheckBox);
		}
		
		// A null map means nothing was stored, so the fields stay empty and both boxes stay
		// unticked.
		Map<String, Object> map = PasswordStorage.loadPassword(context);
		if (map != null) {
			String username = (String) map.get("private_username");
			String password = (String) map.get("private_password");
			String autologin = (String) map.get("private_autologin");
			userNameEdit.setText(username);
			passwordEdit.setText(password);
			
			// By this point bShowSavePwdCheck is always true, because of the early return and the
			// forcing above. So any stored entry ticks the remember box.
			if (bShowSavePwdCheck) {
				rememberCheckBox.setChecked(true);
			}			
			// Only the exact string "1" arms auto-login. A missing or different value leaves the
			// box unticked and autoLoginPending false.
			if (bShowAutoLoginCheck && "1".equals(autologin)) {
				autoLoginCheckBox.setChecked(true);
				autoLoginPending = true;
			}
		} 
		// The check-box row is added last, so it sits under the login button.
		this.addView(ll);
	}
 
	public void setUserName(String userName) {
		this.userNameEdit.setText(userName);
	}
	
	public String getUserName() {
		return this.userNameEdit.getText().toString();
	}
	
	public void setPassword(String password) {
		this.passwordEdit.setText(password);
	}
	
	public String getPassword() {
		return this.passwordEdit.getText().toString();
	}
	
	public boolean isRememberChecked() {
		if (rememberCheckBox != null)
			return rememberCheckBox.isChecked();
		else
			return false;
	}
	
	public boolean isAutoLoginChecked() {
		if (autoLoginCheckBox != null)
			return autoLoginCheckBox.isChecked();
		else
			return false;
	}
	
	public void setOnLoginClickListener(OnClickListener listener) {
		this.loginButton.setOnClickListener(listener);
	}
	
	/**
	 * Does nothing unless a stored auto-login flag was loaded. The click listener must already be
	 * set, or the simulated click reaches no handler.
	 */
	public void autoLogin() {
		if (autoLoginPending)
			loginButton.performClick();
	}
	
	/**
	 * Asks the input method to hide the keyboard using each field's window token, which covers
	 * whichever of the two fields held focus.
	 */
	public void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(userNameEdit.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
	}
	
	public void setOnLoginLongClickListener(OnLongClickListener listener) {
		this.loginButton.setOnLongClickListener(listener);
	}
	
	public void setLoginText(String text) {
		if (loginButton != null) this.loginButton.setText(text);
	}
}
