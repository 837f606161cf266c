/*
 * Builds a full-screen vertical lock page around a LockPatternView and passes its pattern events
 * and button clicks to callbacks set from outside. The constructor's mode picks the layout. Mode 0
 * adds a keyhole image, an unlock prompt and a row with a forgot-password button, plus a
 * switch-user button when hasAlternatePath is true. Mode 1 adds a top bar with a title and an
 * initially invisible button, and every mode gets a status text and the pattern grid. Callers
 * register callbacks with the setOn... methods and drive feedback through setDisplayMode,
 * clearPattern and setLockInputEnabled. The background image follows the orientation, and each
 * configuration change swaps it and clears the pattern.
 */
package com.garsadex.activitylock.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.ThemeColors;

public class LockPageView extends LinearLayout {
	/**
	 * Left package-private, like the callbacks and counters below; the listener objects created
	 * further down are each given this view in their constructor.
	 */
	TextView statusText = null;
	LockPatternView patternView = null;
	/**
	 * Created only in mode 1, so it stays null in every other mode.
	 */
	Button primaryButton = null;
	/**
	 * Created only in mode 0.
	 */
	private Button forgotPasswordButton = null;
	/**
	 * Created only when mode is 0 and hasAlternatePath is true.
	 */
	private Button secondaryButton = null;
	private boolean configured = false;
	PatternSavedCallback submitListener = null;
	CancelCallback forgotPasswordListener = null;
	RetryCallback switchUserListener = null;
	String lastMessage = null;
	int failedAttempts = 0;
	private final View.OnClickListener forgotClickListener = new CancelClickListener(this);
	private final View.OnClickListener switchUserClickListener = new RetryClickListener(this);
	private final View.OnClickListener primaryClickListener = new ResetClickListener(this);
	private final PatternListener primaryPatternListener = new PatternSaveListener(this);
	private final PatternListener secondaryPatternListener = new PatternEntryListener(this);
	/**
	 * Chosen once in the constructor: primaryPatternListener for mode 0, secondaryPatternListener
	 * for any other mode value, including 1.
	 */
	private final PatternListener patternListener;
	private final int mode;

	public LockPageView(Context context, int mode, boolean hasAlternatePath) {
		super(context);
		this.mode = mode;
		// The grid gets this listener later in the constructor, so the choice must be made before
		// patternView is built.
		this.patternListener = (mode == 0)
				? primaryPatternListener
				: secondaryPatternListener;

		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Runs before any child is added; it needs only the configuration and the assets.
		updateBackground();

		if (mode == 1) {
			LinearLayout bar = new LinearLayout(context);
			addView(bar);
			bar.setBackgroundColor(ThemeColors.SLATE_DARK);
			bar.setOrientation(HORIZONTAL);
			bar.setGravity(Gravity.CENTER_VERTICAL);

			// Height of ActionBar
			TypedValue tv = new TypedValue();
			// Stays WRAP_CONTENT when the theme does not resolve actionBarSize.
			int actionBarHeight = LayoutParams.WRAP_CONTENT;

			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				// Converts the theme's complex dimension into pixels for this display's density.
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
			}

			bar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, actionBarHeight));

			// Title text
			TextView titleText = new TextView(context);
			bar.addView(titleText);
			titleText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			DisplayUtils.applyActionBarTextAppearance(titleText, false);
			titleText.setTextColor(Color.WHITE);
			titleText.setText(LocaleResources.resources.actionBarTitle);

			// Pushes the button to the right
			View spacer = new View(context);
			bar.addView(spacer);
			// Zero width with weight 1 takes all leftover width in the bar, which pushes the
			// button to the right edge.
			spacer.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
			spacer.setVisibility(View.INVISIBLE);

			primaryButton = new Button(context);
			bar.addView(primaryButton);
			primaryButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// Teal while pressed and enabled, white in every other state; each text button below
			// builds the same two-state list.
			ColorStateList csl = new ColorStateList(new int[][]{PRESSED_ENABLED_STATE_SET, EMPTY_STATE_SET}, new int[]{ThemeColors.TEAL_ALT, Color.WHITE});
			primaryButton.setTextColor(csl);
			primaryButton.setBackgroundColor(Color.TRANSPARENT);
			// INVISIBLE rather than GONE keeps its space in the bar; nothing in this class makes
			// it visible again.
			primaryButton.setVisibility(View.INVISIBLE);
			primaryButton.setOnClickListener(primaryClickListener);
			DisplayUtils.applyActionBarTextAppearance(primaryButton, false);
			primaryButton.setText(LocaleResources.resources.actionBarButtonText);
		}

		// Spacer
		View spacer = new View(context);
		addView(spacer);
		// A fixed 32 dp gap below the bar, or below the top edge when there is no bar.
		int spacerHeight = DisplayUtils.dpToPx(32.0F);
		spacer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, spacerHeight));
		spacer.setVisibility(View.INVISIBLE);

		if (mode == 0) {
			BitmapDrawable keyholeImg = new BitmapDrawable(getResources(), DisplayUtils.loadAssetBitmap(context, "pattern_lock_keyhole.png"));
			View keyhole = new View(context);
			addView(keyhole);
			int keyholeWidth = DisplayUtils.dpToPx(64.0F);
			int keyholeHeight = DisplayUtils.dpToPx(64.0F);
			keyhole.setLayoutParams(new LayoutParams(keyholeWidth, keyholeHeight));
			keyhole.setBackgroundDrawable(keyholeImg);
		}

		// Text view to display messages to user.
		statusText = new TextView(context);
		addView(statusText);
		// Zero height with weight 1, against the container's weight 7, gives the status text one
		// eighth of the height left after the fixed-size children.
		statusText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
		statusText.setGravity(Gravity.CENTER);
		statusText.setTextColor(Color.WHITE);
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		// Only mode 0 shows the unlock prompt; every other mode shows the pattern prompt.
		if (mode == 0) {
			statusText.setText(LocaleResources.resources.unlockPrompt);
		} else {
			statusText.setText(LocaleResources.resources.patternPrompt);
		}

		// Container for the PatternView and the button(s)
		LinearLayout container = new LinearLayout(context);
		addView(container);
		container.setOrientation(VERTICAL);
		container.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 7));
		container.setGravity(Gravity.CENTER_HORIZONTAL);

		// The PatternView where the user interacts by drawing out the password
		patternView = new LockPatternView(context);
		container.addView(patternView);
		// Inside the container the grid has weight 6 and the button row weight 1, so the grid gets
		// six sevenths of the container height; the grid then measures itself square.
		patternView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 6));
		patternView.setOnPatternListener(patternListener);

		// Container for the "Forgot Password" and "Switch User" buttons
		if (mode == 0) {
			LinearLayout buttonLayout = new LinearLayout(context);
			container.addView(buttonLayout);
			buttonLayout.setOrientation(HORIZONTAL);
			buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

			// Forgot password button
			forgotPasswordButton = new Button(context);
			forgotPasswordButton.setBackgroundColor(Color.TRANSPARENT);

			ColorStateList csl = new ColorStateList(new int[][]{PRESSED_ENABLED_STATE_SET, EMPTY_STATE_SET}, new int[]{ThemeColors.TEAL_ALT, Color.WHITE});
			forgotPasswordButton.setTextColor(csl);
			forgotPasswordButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			forgotPasswordButton.setOnClickListener(forgotClickListener);
			forgotPasswordButton.setText(LocaleResources.resources.forgotPasswordText);

			// With only one button, weight 1 and centre gravity keep it in the middle of the row.
			if (!hasAlternatePath) {
				// Forgot password to stay centered
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
				params.gravity = Gravity.CENTER;

				forgotPasswordButton.setLayoutParams(params);
				buttonLayout.addView(forgotPasswordButton);
			} else {
				forgotPasswordButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// Only the inner, right-hand padding is removed; the outer padding stays.
				forgotPasswordButton.setPadding(forgotPasswordButton.getPaddingLeft(), forgotPasswordButton.getPaddingTop(),
						0, forgotPasswordButton.getPaddingBottom()
				);

				buttonLayout.addView(forgotPasswordButton);

				// The spacer keeps the other buttons aligned with the edges
				View buttonSpacer = new View(context);
				buttonLayout.addView(buttonSpacer);
				buttonSpacer.setVisibility(View.INVISIBLE);
				// The weight-1 spacer takes all width between the two buttons, which places them
				// at opposite ends of the row.
				buttonSpacer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

				// The "Switch user" button
				secondaryButton = new Button(context);
				buttonLayout.addView(secondaryButton);
				secondaryButton.setBackgroundColor(Color.TRANSPARENT);
				// Mirrors the forgot button: the inner, left-hand padding is removed.
				secondaryButton.setPadding(0, secondaryButton.getPaddingTop(), secondaryButton.getPaddingRight(),
						secondaryButton.getPaddingBottom()
				);

				secondaryButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				csl = new ColorStateList(new int[][]{PRESSED_ENABLED_STATE_SET, EMPTY_STATE_SET}, new int[]{ThemeColors.TEAL_ALT, Color.WHITE});
				secondaryButton.setTextColor(csl);
				secondaryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				secondaryButton.setOnClickListener(switchUserClickListener);
				secondaryButton.setText(LocaleResources.resources.switchUserText);
			}
		}
	}

	public void setOnSubmitListener(PatternSavedCallback cb) {
		// Replaces any earlier callback; null is stored as given.
		submitListener = cb;
	}

	public void setOnForgotPasswordListener(CancelCallback cb) {
		forgotPasswordListener = cb;
	}

	public void setOnSwitchUserListener(RetryCallback cb) {
		switchUserListener = cb;
	}

	public void clearPattern() {patternView.clearPattern();}

	/**
	 * While disabled, LockPatternView.onTouchEvent returns false, so touches on the grid are
	 * neither handled nor consumed.
	 */
	public void setLockInputEnabled(boolean enableInput) {
		if (enableInput)
			patternView.enableInput();
		else
			patternView.disableInput();
	}

	/**
	 * The message always replaces the status text; only resultCode 0 shows the Wrong state in red,
	 * and any other value shows Correct in white.
	 */
	public void setDisplayMode(int resultCode, String message) {
		statusText.setText(message);

		if (resultCode == 0) {
			patternView.setDisplayMode(DisplayMode.Wrong);
			statusText.setTextColor(ThemeColors.RED_ALT);
		} else {
			patternView.setDisplayMode(DisplayMode.Correct);
			statusText.setTextColor(Color.WHITE);
		}
	}

	final void scheduleReset() {
		// Each call creates a new handler, so two calls post two independent delayed messages.
		DelayedUnlockHandler handler = new DelayedUnlockHandler(this);
		// Message 291 reaches DelayedUnlockHandler, which holds this view, about 500 ms later;
		// what it does with the view is up to that handler.
		handler.sendEmptyMessageDelayed(291, 500L);
	}

	private void updateBackground() {
		Context context = getContext();
		Configuration config = getResources().getConfiguration();
		BitmapDrawable bgImg;

		// Only landscape gets the pad image; portrait and any other orientation value use the
		// phone image.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bgImg = new BitmapDrawable(getResources(),
					DisplayUtils.loadAssetBitmap(context, "pattern_lock_bg_pad.png"));
		} else {
			bgImg = new BitmapDrawable(getResources(),
					DisplayUtils.loadAssetBitmap(context, "pattern_lock_bg_phone.png"));
		}

		setBackground(bgImg);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateBackground();

		// patternView is assigned in the constructor; the check keeps this from failing if it is
		// ever still null.
		if (patternView != null) {
			// Any drawn pattern is discarded, so after a rotation the user redraws from an empty
			// grid.
			patternView.clearPattern();
		}
	}
}
