/*
 * Builds a full-screen picture-code page. A title bar with back and submit text buttons sits above
 * a scrolling area that holds a prompt, a rounded input field, the code picture and a refresh text
 * button. The caller supplies the picture through setImgRandCode. Refresh clicks go only to the
 * listener passed to setOnRandCodeClickListener; this view does nothing for them itself. onClick
 * handles back and submit and forwards them to the RandCodeEventListener. Submit forwards only a
 * non-empty code and shows a short toast otherwise.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.ThemeColors;

public class RandCodeView extends LinearLayout implements View.OnClickListener {
	private Button backButton = null;
	private Button titleButton = null;
	private Button submitButton = null;
	private RoundEditText codeEdit = null;
	private ImageView codeImage = null;
	private TextView refreshButton = null;
	
	private RandCodeEventListener listener = null;
	
	public RandCodeView(Context context) {
		super(context);
		
		// The root's light grey shows around the main layout, which paints its own background over
		// the scroll area.
		this.setBackgroundColor(ThemeColors.GRAY_LIGHT);
		int bitmapDimension = DisplayUtils.dpToPx(28.0f);
		
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
		LinearLayout titleLayout = new LinearLayout(context);
		// The title bar is added before it is configured, which fixes the child order: title
		// first, then the scroll view.
		this.addView(titleLayout);

		ScrollView sv = new ScrollView(context);
		this.addView(sv);
		// fillViewport stretches mainLayout to the scroll view's full height, so its background
		// fills the screen even when the content is short.
		sv.setFillViewport(true);
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		sv.addView(mainLayout);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainLayout.setBackgroundColor(Color.rgb(239, 239, 244));
		
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		titleLayout.setBackgroundColor(ThemeColors.GRAY_WHITE);

		this.backButton = new TextButton(context, LocaleResources.resources.randCodeBackText);
		DisplayUtils.applyTextStyle(backButton, false);
		// Zero left padding puts the back label and arrow flush with the left edge.
		backButton.setPadding(0, backButton.getPaddingTop(), backButton.getPaddingRight(), backButton.getPaddingBottom());
		backButton.setOnClickListener(this);
		titleLayout.addView(backButton);
		
		// If the asset load or drawable setup throws, the error is logged and the back button
		// keeps its text only.
		try {
			Bitmap bm = DisplayUtils.loadAssetBitmap(context, "es_back48.png");
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
			drawable.setBounds(0, 0, bitmapDimension, bitmapDimension);
			backButton.setCompoundDrawables(drawable, null, null, null);
		}
		catch (Exception e) {
			Log.error("RandCodeView", "Load PIC_BT_BACK failed", e);
		}
		
		TextView textView = new TextView(context);
		textView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		textView.setVisibility(View.INVISIBLE);
		titleLayout.addView(textView);
		
		this.titleButton = new TextButton(context, LocaleResources.resources.randCodeTitle);
		DisplayUtils.applyTextStyle(titleButton, true);
		titleButton.setClickable(false);
		titleLayout.addView(titleButton);
		
		textView = new TextView(context);
		textView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		textView.setVisibility(View.INVISIBLE);
		titleLayout.addView(textView);
		
		this.submitButton = new TextButton(context, LocaleResources.resources.randCodeSubmitText);
		DisplayUtils.applyTextStyle(submitButton, false);
		
		submitButton.setOnClickListener(this);
		DisplayUtils.applyTextStyle(submitButton, false);
		titleLayout.addView(submitButton);
		
		//隔开
		int sectionIntervalHeight = DisplayUtils.dpToPx(30.0f);
		textView = new TextView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, sectionIntervalHeight);
		textView.setLayoutParams(params);
		mainLayout.addView(textView);
		
		// These params are shared by the prompt and the code field, giving both full width with
		// 20dp side margins.
		int layoutSideMargin = DisplayUtils.dpToPx(20.0f);
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(layoutSideMargin, 0, layoutSideMargin, 0);
		
		textView = new TextView(context);
		DisplayUtils.applyTextStyle(textView, true);
		textView.setText(LocaleResources.resources.randCodePrompt);
		textView.setLayoutParams(params);
		textView.setGravity(Gravity.CENTER);
		DisplayUtils.applyTextStyle(textView, true);
		mainLayout.addView(textView);
		
		this.codeEdit = new RoundEditText(context, LocaleResources.resources.randCodeHint);
		codeEdit.setLayoutParams(params);
		mainLayout.addView(codeEdit);
		
		LinearLayout layout = new LinearLayout(context);
		mainLayout.addView(layout);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		this.codeImage = new ImageView(context);
		// Fixed 150x30dp box for the code picture. By ImageView's default FIT_CENTER scaling, any
		// supplied drawable is scaled to fit inside it.
		int imageWidth = DisplayUtils.dpToPx(150.0f);
		int imageHeight = DisplayUtils.dpToPx(30.0f);
		codeImage.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
		layout.addView(codeImage);
		
		refreshButton = new TextButton(context, LocaleResources.resources.randCodeRefreshText);
		DisplayUtils.applyTextStyle(refreshButton, false);
		refreshButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.addView(refreshButton);
	}
	
	public String getRandCode() {
		return codeEdit.getText().toString();
	}
	
	public void setRandCode(String code) {
		this.codeEdit.setText(code);
	}
	
	public void setImgRandCode(Drawable drawable) {
		this.codeImage.setImageDrawable(drawable);
	}
	
	public void setRandCodeEventListener(RandCodeEventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * This listener is separate from RandCodeEventListener. onClick never sees refresh clicks,
	 * because refreshButton gets this listener instead of the view.
	 */
	public void setOnRandCodeClickListener(OnClickListener listener) {
		this.refreshButton.setOnClickListener(listener);
	}

	@Override
	public void onClick(View v) {
		// Until setRandCodeEventListener is called, back and submit clicks are dropped.
		if (listener == null) return;
		
		if (v == backButton) {
			listener.close();
		}
		else if (v == submitButton) {
			String randCode = this.getRandCode();
			// Only an empty string is rejected. Whitespace-only input is still forwarded to
			// onRandCodeEntered.
			if (randCode.length() <= 0) {
				Toast toast = Toast.makeText(getContext(), LocaleResources.resources.randCodeEmptyText, Toast.LENGTH_SHORT);
				toast.show();
			}
			else {
				listener.onRandCodeEntered(randCode);
			}
		}
	}

	public void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
	}
}
