/*
 * Builds a full-screen page for entering a numeric verification code over a background picture.
 * Invisible weighted spacers centre a column holding a four-digit field and a submit button. The
 * background is loaded and scaled in the first global-layout callback, because the view's measured
 * size is known only after layout. Submit clicks go to a VerifyCodeButtonListener built with this
 * view. codeEdit and submitListener are package-private fields, and setOnVerifyCodeSubmitListener
 * stores the latter.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.LocaleResources;

public class SSOVerifyCodeView extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {

	VerifyCodeSubmitListener submitListener;
	private String backgroundName;
	
	private LinearLayout codeContainer = null;
	private TextView spacerView = null;
	private boolean needsHeightSync = false;
	/**
	 * Starts true, so the first layout pass loads the background. onGlobalLayout clears it after
	 * one attempt, whether the attempt succeeds or fails.
	 */
	private boolean needsBackgroundUpdate = true;
	RoundEditText codeEdit;
	
	public SSOVerifyCodeView(Context context, String backgroundFileName) {
		super(context);
		
		//整个窗口布局
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Records the asset name and flags it for loading at the next global layout, when width
		// and height are known.
		this.setBackgroundName(backgroundFileName);
		
		//生成spacer
		spacerView = new TextView(context);
		spacerView.setVisibility(View.INVISIBLE);
		this.addView(spacerView);
		
		//生成main layout
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(mainLayout);
		
		//生成mainlayout左边
		TextView leftView = new TextView(context);
		leftView.setVisibility(View.INVISIBLE);
		mainLayout.addView(leftView);
		
		//生成main layout，居中
		this.codeContainer = new LinearLayout(context);
		this.codeContainer.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(codeContainer);
		styleContainer(codeContainer);
		
		//生成mainlayout右边
		TextView rightView = new TextView(context);
		rightView.setVisibility(View.INVISIBLE);
		mainLayout.addView(rightView);
		
		//生成底部spacer
		TextView bottomView = new TextView(context);
		bottomView.setVisibility(View.INVISIBLE);
		this.addView(bottomView);
		
		// Top and bottom spacers have height 0 and equal weights, so they split the leftover
		// height and centre the column vertically, offset by the 20dp bottom padding. Across,
		// phones give the column 20 of 22 weight parts (about 91% of the width) and tablets give
		// it 3 of 5 (60%).
		if (!DisplayUtils.isTablet(context)) {
			spacerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 16.0f));
			
			leftView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
			
			codeContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 20.0f));
			
			rightView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
			
			bottomView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 16.0f));
			
			int paddingDimension = DisplayUtils.dpToPx(20.0f);
			this.setPadding(0, 0, 0, paddingDimension);
		}
		else {
			spacerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
			
			leftView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
			
			codeContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3.0f));
			
			rightView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
			
			bottomView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
			
			int paddingDimension = DisplayUtils.dpToPx(20.0f);
			this.setPadding(0, 0, 0, paddingDimension);
		}
		
		// The listener is not removed here, so onGlobalLayout runs on every layout pass. The flags
		// there keep each task to a single run.
		this.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	/**
	 * Besides styling the column, this creates codeEdit and the submit button. It runs inside the
	 * constructor, so codeEdit is set before any caller can read it.
	 */
	private void styleContainer(LinearLayout containerView) {
		containerView.setOrientation(LinearLayout.VERTICAL);
		containerView.setGravity(Gravity.CENTER_HORIZONTAL);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, DisplayUtils.dpToPx(5.0f), 0, 0);
		layoutParams.height = DisplayUtils.dpToPx(48.0f);
		this.codeEdit = new RoundEditText(this.getContext(), LocaleResources.resources.verifyCodeHint);
		codeEdit.setLayoutParams(layoutParams);
		codeEdit.setGravity(Gravity.CENTER);
		// Numeric keyboard. The LengthFilter caps input at four characters, and typed and pasted
		// text alike are cut to that length.
		codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		codeEdit.setEms(4);
		codeEdit.setMaxEms(4);
		codeEdit.setMinEms(4);
		InputFilter verifyCodeFilter = new InputFilter.LengthFilter(4);
		codeEdit.setFilters(new InputFilter[]{verifyCodeFilter});
		containerView.addView(codeEdit);
		
		FlatButton loginButton = new FlatButton(this.getContext(), LocaleResources.resources.verifyCodeSubmitText);
		// Uses the same params object as the field, so the button also gets a 5dp top margin and a
		// 48dp height.
		loginButton.setLayoutParams(layoutParams);
		loginButton.setOnClickListener(new VerifyCodeButtonListener(this));
		containerView.addView(loginButton);
	}
	
	private void setBackgroundName(String fileName) {
		this.backgroundName = fileName;
		needsBackgroundUpdate = true;
		invalidate();
	}
	
	@Override
	public void onGlobalLayout() {
		// Scales the asset to the measured width and height. A missing asset or a failed scale is
		// caught and logged, and the default background stays.
		if (needsBackgroundUpdate) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			if (backgroundName != null) {
				try {
					Bitmap bitmap = DisplayUtils.loadAssetBitmap(this.getContext(), backgroundName);
					bitmap = DisplayUtils.scaleBitmap(bitmap, width, height);
					BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
					// CLAMP makes the drawable repeat its edge pixels if its bounds exceed the
					// bitmap, instead of tiling it.
					drawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					setBackgroundDrawable(drawable);
				} catch (Exception e) {
					Log.error("SSOVerifyCodeView", "Load background failed", e);
				}
			}
			needsBackgroundUpdate = false;
		}
		//初始化时spacer没有高度，这里进行同步
		if (this.needsHeightSync && spacerView != null) {
			// TextView.setHeight fixes the spacer at its current measured height in pixels.
			int spacerHeight = spacerView.getMeasuredHeight();
			spacerView.setHeight(spacerHeight);
			this.needsHeightSync = false;
		}
	}
	
	public void setOnVerifyCodeSubmitListener(VerifyCodeSubmitListener l) {
		submitListener = l;
	}
}
