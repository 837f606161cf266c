/*
 * Builds a full-screen form for changing a password. A title bar holds back and confirm text
 * buttons above old, new and confirm-new password fields, with optional scrollable policy text at
 * the bottom. loginType is read as bits: bit 1 hides the back button, bit 2 leaves out the
 * old-password field, and bit 4 adds the policy area. For example, 5 (1|4) hides back, keeps the
 * old-password field and adds the policy area. onClick calls the listener's close on back. On
 * confirm it either shows a mismatch toast or passes the old and new passwords to
 * onModifyPassword.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.activity.ToastQueue;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.ThemeColors;

public class PasswordModificationView extends LinearLayout implements View.OnClickListener {

	/**
	 * onClick calls this without a null check, so the constructor argument must not be null.
	 */
	private PasswordModificationListener listener = null;
	private Button backButton = null;
	private Button confirmButton = null;
	private EditText oldPasswordEdit = null;
	private EditText newPasswordEdit = null;
	private EditText confirmPasswordEdit = null;
	private TextView policyView = null;
	
	public PasswordModificationView(Context context, PasswordModificationListener listener, int loginType) {
		super(context);
		this.listener = listener;
		
		// Gives the back-arrow icon square 28dp bounds. setCompoundDrawables needs these bounds to
		// be set explicitly.
		int bitmapDimension = DisplayUtils.dpToPx(28.0f);
		
		//整个窗口布局
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.rgb(239, 239, 244));
		
		//标题
		LinearLayout titleLayout = new LinearLayout(context);
		this.addView(titleLayout);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, DisplayUtils.dpToPx(16.0f));
		titleLayout.setLayoutParams(layoutParams);
		titleLayout.setBackgroundColor(ThemeColors.GRAY_PALE);
		
		this.backButton = new TextButton(context, LocaleResources.resources.changePwdBackText);
		titleLayout.addView(backButton);
		
		DisplayUtils.applyTextStyle(backButton, false);
		// Zero left padding pulls the back label and its arrow against the left edge. The other
		// three paddings are kept.
		backButton.setPadding(0, backButton.getPaddingTop(), backButton.getPaddingRight(), backButton.getPaddingBottom());
		backButton.setOnClickListener(this);
		Bitmap backBitmap = DisplayUtils.loadAssetBitmap(context, "es_back48.png");
		// If the asset does not load, the back button shows its text only.
		if (backBitmap != null)
		{
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), backBitmap);
			drawable.setBounds(0, 0, bitmapDimension, bitmapDimension);
			backButton.setCompoundDrawables(drawable, null, null, null);
		}
		// The back button becomes INVISIBLE rather than GONE, so it still takes its width and the
		// title stays centred between the spacers.
		if (0 != (loginType & 1))
			backButton.setVisibility(View.INVISIBLE);

		//隔开
		TextView txt = new TextView(context);
		// Each spacer has zero width and weight 1, so the two split the leftover width equally and
		// centre the title.
		txt.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		txt.setVisibility(View.INVISIBLE);
		titleLayout.addView(txt);
		
		//标题
		TextButton titleButton = new TextButton(context, LocaleResources.resources.changePwdTitle);
		DisplayUtils.applyTextStyle(titleButton, false);
		// The title reuses the button style but is made non-clickable, so it only shows text.
		titleButton.setClickable(false);
		titleLayout.addView(titleButton);
		
		//隔开
		txt = new TextView(context);
		txt.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		txt.setVisibility(View.INVISIBLE);
		titleLayout.addView(txt);
		
		//确定
		this.confirmButton = new TextButton(context, LocaleResources.resources.changePwdConfirmText);
		titleLayout.addView(confirmButton);
		
		DisplayUtils.applyTextStyle(confirmButton, false);
		confirmButton.setOnClickListener(this);
		
		//旧密码
		if (0 == (loginType & 2)) {
			// This field and its divider are built only when bit 2 of loginType is clear.
			// Otherwise oldPasswordEdit stays null, and onClick passes null as the old password.
			this.oldPasswordEdit = new EditText(context);
			this.addView(oldPasswordEdit);
			oldPasswordEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			DisplayUtils.applyTextStyle(oldPasswordEdit, false);
			applyEditPadding(oldPasswordEdit);
			oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			oldPasswordEdit.setBackgroundColor(Color.WHITE);
			oldPasswordEdit.setHint(LocaleResources.resources.oldPasswordHint);
		
			txt = new TextView(context);
			txt.setBackgroundColor(ThemeColors.GRAY_HINT);
			// The layout height is 1 pixel, so this TextView draws a one-pixel grey divider line.
			txt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			this.addView(txt);
		}
		
		//新密码
		this.newPasswordEdit = new EditText(context);
		this.addView(newPasswordEdit);
		newPasswordEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		DisplayUtils.applyTextStyle(newPasswordEdit, false);
		applyEditPadding(newPasswordEdit);
		newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPasswordEdit.setBackgroundColor(Color.WHITE);
		newPasswordEdit.setHint(LocaleResources.resources.newPasswordHint);
		
		txt = new TextView(context);
		txt.setBackgroundColor(ThemeColors.GRAY_HINT);
		txt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		this.addView(txt);
		
		//再次输入新密码
		this.confirmPasswordEdit = new EditText(context);
		this.addView(confirmPasswordEdit);
		confirmPasswordEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		DisplayUtils.applyTextStyle(confirmPasswordEdit, false);
		applyEditPadding(confirmPasswordEdit);
		confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPasswordEdit.setBackgroundColor(Color.WHITE);
		confirmPasswordEdit.setHint(LocaleResources.resources.confirmPasswordHint);
		
		// Bit 4 adds a divider and a scroll view with height 0 and weight 1, so the scroll view
		// takes all remaining height. Without this bit, policyView stays null.
		if (0 != (loginType & 4)) {
			txt = new TextView(context);
			txt.setBackgroundColor(ThemeColors.GRAY_HINT);
			txt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			this.addView(txt);
			
			ScrollView sv = new ScrollView(context);
			this.addView(sv);
			LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
			sv.setLayoutParams(scrollParams);
			
			//变更密码策略
			this.policyView = new TextView(context);
			sv.addView(policyView);
			// ScrollView is a FrameLayout subclass, so its child takes FrameLayout params.
			policyView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			applyPolicyPadding(policyView);
		}
	}
	
	/**
	 * Silently ignored when the policy area was not built, that is when loginType lacked bit 4.
	 */
	public void setPolicyText(String text) {
		if (policyView == null) return;
		
		policyView.setText(text);
	}

	/**
	 * Keeps the field's existing side padding and sets 10dp top and bottom padding.
	 */
	private void applyEditPadding(TextView textView) {
		int topPadding = DisplayUtils.dpToPx(10.0f);
		int bottomPadding = DisplayUtils.dpToPx(10.0f);
		int leftPadding = textView.getPaddingLeft();
		int rightPadding = textView.getPaddingRight();
		textView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
	}
	
	private void applyPolicyPadding(TextView textView) {
		int topPadding = DisplayUtils.dpToPx(10.0f);
		int bottomPadding = DisplayUtils.dpToPx(10.0f);
		int lrPadding = DisplayUtils.dpToPx(8.0f);
		textView.setPadding(lrPadding, topPadding, lrPadding, bottomPadding);
	}
	
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			listener.close();
		}
		else if (v == confirmButton) {
			String newPassword = newPasswordEdit.getText().toString();
			String confirmPassword = confirmPasswordEdit.getText().toString();
			
			// TextUtils.equals compares contents. Two empty strings match, so empty new passwords
			// still reach the listener.
			if (!TextUtils.equals(newPassword, confirmPassword)) {
				ToastQueue toastQueue = ToastQueue.getInstance();
				toastQueue.show(getContext(), LocaleResources.resources.passwordMismatchText, 0L);
				// On a mismatch, the listener is not called and the typed text stays in place for
				// correction.
				return;
			}
			
			String oldPassword = null;
			if (oldPasswordEdit != null) {
				oldPassword = oldPasswordEdit.getText().toString();
			}
			
			listener.onModifyPassword(oldPassword, newPassword);
		}
	}

	public void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(newPasswordEdit.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
	}

}
