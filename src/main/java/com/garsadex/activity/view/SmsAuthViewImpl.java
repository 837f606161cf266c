/*
 * Builds the SMS-code variant of the shared auth dialog. It inserts a divider and a get-code
 * button into the base layout and runs a countdown during which that button is disabled and shows
 * the seconds left. setRegetTimeout starts or stops a java.util.Timer that runs a
 * RegetCountdownTask each second. That task and CountdownHandler are both built with this view.
 * setRegetEnabled changes only the button's enabled state and leaves its text alone.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.auth.SmsAuthListener;
import com.garsadex.activity.auth.SmsAuthView;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.ThemeColors;

import java.util.Timer;

public class SmsAuthViewImpl extends BaseAuthDlgViewImpl implements SmsAuthView {
    private Button getCodeButton;
    SmsAuthListener authListener = null;
	Timer countdownTimer;
	final Handler handler;
	int regetTimeout;
	
	public SmsAuthViewImpl(Context context, int nTimeout) {
		super(context, LocaleResources.resources.smsAuthTitle);
		
		setTips(LocaleResources.resources.smsAuthTips);
		
		TextView txt = new TextView(context);
		txt.setBackgroundColor(ThemeColors.GRAY_HINT);
		txt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		// Indexes 3 and 4 need the base constructor to have added at least three children already,
		// or addView throws IndexOutOfBoundsException.
		this.addView(txt, 3);
		
		this.getCodeButton = new AuthDlgButton(context, LocaleResources.resources.smsGetCodeText);		
		this.addView(getCodeButton, 4);
		getCodeButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		getCodeButton.setOnClickListener(new SmsGetCodeClickListener(this));		

		// Created before setRegetTimeout schedules the first tick, so it exists whenever the timer
		// task runs.
		handler = new CountdownHandler(this);
		this.setRegetTimeout(nTimeout);
	}
	
    public void setSmsAuthEventListener(SmsAuthListener listener) {
    	super.setAuthEventListener(listener);
    	// The same listener goes to the base class and is also kept here as the SMS-specific type.
    	this.authListener = listener;
    }
	
    @Override
    public void setRegetTimeout(int nTimeout) {
		// A positive timeout cancels any running timer, stores the count and shows it. It then
		// schedules the tick task with its first run after 1000ms and further runs every 1000ms.
		if (nTimeout > 0) {
			if (countdownTimer != null){
				countdownTimer.cancel();
				countdownTimer.purge();
				countdownTimer = null;
			}
			regetTimeout = nTimeout; 
        	countdownTimer = new Timer();
        	
        	updateButtonText(nTimeout);
            countdownTimer.schedule(new RegetCountdownTask(this), 1000, 1000);
        }
		else{
			// Zero or negative stops a running timer and restores the plain, enabled button. If no
			// timer was running, the button is left unchanged.
			if (countdownTimer != null){
				countdownTimer.cancel();
				countdownTimer.purge();
				countdownTimer = null;
				updateButtonText(nTimeout);
			}
		}
	}
	
	/**
	 * Example: a timeout of 60 shows the get-code label followed by "(60)" with the button
	 * disabled. Zero or below shows the bare label and enables the button.
	 */
	final void updateButtonText(int nTimeout) {
		if (nTimeout > 0) {
        	getCodeButton.setText(LocaleResources.resources.smsGetCodeText + "(" + nTimeout + ")");
        	getCodeButton.setEnabled(false);
		}
		else {
			getCodeButton.setText(LocaleResources.resources.smsGetCodeText);
			getCodeButton.setEnabled(true);
		}
	}
		
	@Override
	public void setRegetEnabled(boolean bEnabled) {
		getCodeButton.setEnabled(bEnabled);
	}
}
