/*
 * Root login screen: a full-size RelativeLayout holding a ScrollView that wraps a LoginViewInner,
 * to which most public methods forward. When this view's size changes it posts a RelayoutTask
 * holding this view to the scroll view, so the follow-up runs after the current size change has
 * finished rather than inside it.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garsadex.config.SafeConfig;

public class AuthView extends RelativeLayout {
	ScrollView scrollView = null;
	private LoginViewInner loginView = null;

	public AuthView(Context context, SafeConfig safeConfig) {
		super(context);

		setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		scrollView = new ScrollView(context);
		addView(scrollView, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Fill-viewport stretches the login view to the scroll view's height when its content is
		// shorter, so it still fills the screen.
		scrollView.setFillViewport(true);
		loginView = new LoginViewInner(context, safeConfig);
		scrollView.addView(loginView, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void clearInput() {
		loginView.clearViews();
	}

	public void showLogin() {
		loginView.showSwitchButton();
	}

	public void setCertName(String message) {
		loginView.setCertPath(message);
	}

	public void requestInputFocus() {
		loginView.requestFocus();
	}

	public void setOnLoginListener(LoginListener loginListener) {
		loginView.setOnLoginListener(loginListener);
	}

	public void setOnLoginLongClickListener(LongClickListener longClickListener) {
		loginView.setOnLoginLongClickListener(longClickListener);
	}

	public void setLoginText(String text) {
		loginView.setLoginText(text);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		scrollView.post(new RelayoutTask(this));
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Asks the scroll view for a new layout pass and has the login view refresh its own layout as
	 * well.
	 */
	public void relayout() {
		scrollView.requestLayout();
		loginView.refreshLayout();
	}

}
