/*
 * Shows the lock screen used with work-area login and chooses one of three views on each resume: a
 * warning when not logged in, a warning when not force-locked, otherwise the pattern page. Pattern
 * checks, failure counts, freeze time and validity all come from the LockModel that
 * ActivityLockManager returns. updateLockState turns that state into page text, input state and
 * one of three dialogs kept in the FragmentManager by tag. positiveClicked routes dialog buttons
 * by tag to a model reset and a work-login restart. authType 1 skips all state checks and only
 * hands the entered pattern back to the caller.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.garsadex.activity.BaseAuthActivity;
import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activitylock.model.LockModel;
import com.garsadex.activitylock.view.LockPageView;
import com.garsadex.activitylock.view.LockWarningView;
import com.garsadex.activitylock.view.CancelCallback;
import com.garsadex.activitylock.view.PatternSavedCallback;
import com.garsadex.activitylock.view.RetryCallback;
import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.safeapp.ActivityLockManager;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.ui.AlertDialogCallback;
import com.garsadex.ssl.vpn.common.ui.AlertDialogFragment;
import com.garsadex.ssl.vpn.common.ui.AlertDialogFragmentBuilder;

import java.util.concurrent.TimeUnit;

/**
 * 手势密码锁定界面
 *
 */
public class LockActivityForWork extends BaseAuthActivity implements PatternSavedCallback, CancelCallback, RetryCallback, 
	AlertDialogCallback
{

	/* 用户认证的目的，不同密码的处理不同：
	 * 	0 认证。
	 * 	1 设置PIN码。
	 */
	private int authType = 0;
	
	/* 当前模式 */
	private int currentMode = 0;
	
	/* 手势密码的页面视图 */
	private LockPageView pageView = null;
	
	/**
	 * Built lazily by showMode on the first warning mode and reused for both warning modes.
	 */
	private LockWarningView warningView = null;
	
	/* 锁定状态的管理器 */
	private LockModel lockState;
	/**
	 * Despite its name, this holds the remaining freeze time in milliseconds from the last
	 * updateLockState; createFrozenDialog reads it, so it must be set before that dialog is built.
	 */
	private long frozenUntil;
	
	/* Activity 监视器 */
	private ActivityMonitor activityMonitor;
	
	/* 是否可退出 */
	private boolean allowGoBack = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/* 获取手势密码的用途： 用于身份认证/PIN码 */
		Intent intent = getIntent();
		// Missing extras default to authentication and to a screen that back cannot close.
		authType = intent.getIntExtra("EasyApp.Lock.AuthType", 0);
		allowGoBack = intent.getBooleanExtra("EasyApp.Lock.AllowGoBack", false);
		// Logout is offered by default, but never in PIN set-up, where the page is built with
		// false.
		boolean allowLogout = intent.getBooleanExtra("EasyApp.Lock.AllowLogout", true);
		
		activityMonitor = ActivityMonitor.getInstance();
		lockState = ActivityLockManager.getInstance().getLockBase();
		
		LocaleResources.initLocale();
		DisplayUtils.applyTheme(this);
		
		// requestFeature must be called before setContentView adds content.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		if (1 != authType)
		{
			pageView = new LockPageView(this, 0, allowLogout);
		}
		else
		{
			pageView = new LockPageView(this, 1, false);
		}

		setContentView(pageView);

		// Translucent status bar only from KitKat on and only for authentication.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (1 != authType)
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
			
		if (1 != authType)
		{
			// Lets the page pad itself below the translucent status bar.
			pageView.setFitsSystemWindows(true);
		}
		
		pageView.setOnSubmitListener(this);
		pageView.setOnForgotPasswordListener(this);
		pageView.setOnSwitchUserListener(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration paramConfiguration)
	{
		super.onConfigurationChanged(paramConfiguration);
		// Drops any half-drawn pattern after a configuration change.
		pageView.clearPattern();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// PIN set-up skips all lock-state checks.
		if (1 == this.authType)
		{
			return;
		}
		
		lockState.loadConfig();
		
		// Login is checked before force lock, so a logged-out user sees the logout warning even
		// when no force lock is set.
		if (!WorkConfig.getInstance().isLoggedIn())
		{
			Log.info("LockActivityForWork", "aWork not logged in");
			
			showMode(2);
			
			return;
		}
		
		if (!lockState.isForceLocked())
		{
			Log.info("LockActivityForWork", "aWork not int work area");
			
			showMode(1);
			
			return;
		}
		
		/* 此时,用户已登陆，在Vpn网络或有办公域的区域 */
		
		showMode(0);
		
		// An authentication screen whose model is no longer locked returns RESULT_OK and exits
		// without input.
		if (0 == this.authType && !lockState.isLocked())
		{
			Log.info("LockActivityForWork", "not locked, unlock");
			setResult(Activity.RESULT_OK);
			exitLock();
			return;
		}

		// false means an open frozen dialog only gets a new message and no dialog is reopened.
		updateLockState(false);
	}

	/**
	 * Does nothing when the mode is unchanged. currentMode starts at MODE_NORMAL to match the page
	 * set in onCreate. A warning mode dismisses every dialog and swaps in the shared warning view
	 * only when leaving normal mode. It then maps mode 1 to warning mode 0 and mode 2 to warning
	 * mode 1.
	 */
	private void showMode(int mode)
	{
		if(currentMode == mode)
		{
			return;
		}
		
		if(mode == MODE_NORMAL)
		{
			setContentView(pageView);
			currentMode = mode;
			return;
		}
		
		if (warningView == null)
		{
			warningView = new LockWarningView(this, 0);
		}
		
		clearDialogs();
		
		dismissOtherDialogs(null);
		
		if (currentMode == MODE_NORMAL)
		{
			setContentView(warningView);
		}
		
		switch (mode)
		{
			case MODE_NOT_IN_AWORK_AREA:
				warningView.setMode(0);
				break;
			case MODE_LOGOUT:
				warningView.setMode(1);
				break;
			default:
				// Any other mode value is rejected.
				throw new IllegalArgumentException("unknown mode " + mode);
		}
		
		currentMode = mode;
	}
	
	/**
	 * When needsLock(null) returns false, input is disabled and the invalid dialog shown.
	 * Otherwise a positive freeze time disables input and shows whole minutes rounded up, and no
	 * freeze enables input with either the hint or the attempts left. Example: 2 failures of 5
	 * allowed shows 3 attempts left.
	 */
	private void updateLockState(boolean refreshDlg)
	{
		if (!lockState.needsLock(null))
		{
			pageView.setDisplayMode(0, LocaleResources.resources.invalidTitle);
			pageView.setLockInputEnabled(false);
			
			dismissOtherDialogs(TAG_DIALOG_INVALID);
			showDialog(TAG_DIALOG_INVALID);
		}
		else
		{
			frozenUntil = lockState.getRemainingFrozenTime();
			
			if (frozenUntil > 0)
			{
				/* not timeout, frozen. show error and disable button */
				String message = String.format(LocaleResources.resources.frozenTimeLeft, minutesRemaining(frozenUntil));
				pageView.clearPattern();
				pageView.setDisplayMode(0, message);
				pageView.setLockInputEnabled(false);
				
				AlertDialogFragment dlg = (AlertDialogFragment) findDialog(TAG_DIALOG_FROZEN);
				// true (after a wrong entry) reopens the frozen dialog after closing the others;
				// false (on resume) only updates one that is already open.
				if (refreshDlg)
				{
					dismissOtherDialogs(TAG_DIALOG_FROZEN);
					showDialog(TAG_DIALOG_FROZEN);
				}
				else if (dlg != null)
				{
					dlg.setMessage(String.format(LocaleResources.resources.frozenMessage, minutesRemaining(frozenUntil)));
				}
			}
			else
			{
				/* normal mode, and restore the error message */
				dismissOtherDialogs(TAG_DIALOG_FORGOT);
				
				pageView.setLockInputEnabled(true);
				int failedTimes = lockState.getFailedTimes();
				int maxTimes = lockState.getMaxFailedTimes();
				if (failedTimes == 0)
				{
					pageView.clearPattern();
					pageView.setDisplayMode(1, getLockHint());
				}
				else
				{
					String remain = String.format(LocaleResources.resources.wrongAttemptsLeft, maxTimes - failedTimes);
					pageView.setDisplayMode(0, remain);
				}
			}
		}
	}
	
	private String getLockHint()
	{
		if(authType == 1)
		{
			return LocaleResources.resources.lockHintPin;
		}
		else
		{
			return LocaleResources.resources.lockHintPattern;
		}
	}
	
	/* 剩余冻结时间向上取整到分钟 */
	private static int minutesRemaining(long millis)
	{
		// One minute minus one millisecond is added before truncating: 1 ms gives 1, 60000 ms
		// gives 1, 60001 ms gives 2.
		return (int) TimeUnit.MILLISECONDS.toMinutes(millis + TimeUnit.MINUTES.toMillis(1) - 1);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back exits only when the intent allowed it; otherwise it is consumed.
		if(allowGoBack)
		{
			exitLock();
		}
	}
	
	@Override
	public void onPatternSaved(String pwd)
	{
		if (1 != authType)
		{
			lockState.loadConfig();
			// The model is reloaded before checking; a wrong entry re-renders with refreshDlg true
			// so a new freeze shows its dialog at once.
			if (lockState.unlock(pwd))
			{
				setResult(Activity.RESULT_OK);
				exitLock();
			}
			else
			{
				updateLockState(true);
			}
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("EasyApp.Lock.AuthPassword", pwd);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onRetry()
	{
		WorkConfig.startAworkLoginActivity(this);
	}
	
	@Override
	public void onCancel()
	{
		dismissOtherDialogs(TAG_DIALOG_FORGOT);
		showDialog(TAG_DIALOG_FORGOT);
	}
	
	/**
	 * Mode values used by showMode and currentMode.
	 */
	private static final int MODE_NORMAL = 0; 
	private static final int MODE_NOT_IN_AWORK_AREA = 1;
	private static final int MODE_LOGOUT = 2;
	
	private static final String TAG_DIALOG_FROZEN = "dialog_pattern_frozen";
	private static final String TAG_DIALOG_INVALID = "dialog_pattern_invalid";
	private static final String TAG_DIALOG_FORGOT = "dialog_forgot_pattern";
	/**
	 * The tags dismissOtherDialogs walks; a dialog whose tag is not listed here is never dismissed
	 * by it.
	 */
	private static final String[] dialogTags = {
		TAG_DIALOG_FROZEN,
		TAG_DIALOG_INVALID,
		TAG_DIALOG_FORGOT
	};
	
	private void resetAndLogin()
	{
		// Calls requestAuth and reset on the model before opening work login.
		lockState.requestAuth().reset();
		onRetry();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		try
		{
			int flags = intent.getFlags();
			// A REORDER_TO_FRONT intent, like those sent by LifecycleCallback.bringTasksToFront,
			// also moves this task to the front; any exception is logged and not rethrown.
			if (0 < (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
			{
				ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
			}
		}
		catch (Exception e)
		{
			Log.error("LockActivityForWork", "moveTaskToFront failed.", e);
		}
	}
	
	private void exitLock()
	{
		// Only authentication clears the monitor's off-screen flags; PIN set-up leaves them.
		if (authType == 0)
		{
			activityMonitor.resetBackgroundState();
		}
		finish();
	}
	
	/* ＝＝＝＝ Dialog Management ＝＝＝＝ */
	private DialogFragment showDialog(String tag)
	{
		// An existing dialog with the tag is returned instead of showing a second; an unknown tag
		// yields null.
		FragmentManager fm = getFragmentManager();
		DialogFragment dlg = (DialogFragment) fm.findFragmentByTag(tag);
		if (dlg != null)
		{
			return dlg;
		}

		if (TAG_DIALOG_FROZEN.equals(tag))
		{
			dlg = createFrozenDialog();
		}
		else if (TAG_DIALOG_INVALID.equals(tag))
		{
			dlg = createInvalidDialog();
		}
		else if (TAG_DIALOG_FORGOT.equals(tag))
		{
			dlg = createForgotDialog();
		}
		
		if (dlg != null)
		{
			dlg.show(fm, tag);
		}
		
		return dlg;
	}
	
	private DialogFragment findDialog(String tag)
	{
		FragmentManager fm = getFragmentManager();
		return (DialogFragment) fm.findFragmentByTag(tag);
	}
	
	private void dismissDialog(String tag)
	{
		FragmentManager fm = getFragmentManager();
		DialogFragment dlg = (DialogFragment) fm.findFragmentByTag(tag);
		if (dlg != null)
		{
			dlg.dismiss();
		}
	}
	
	/**
	 * A null exceptTag dismisses all three, as showMode uses it.
	 */
	private void dismissOtherDialogs(String exceptTag)
	{
		for (String tag : dialogTags)
		{
			if (!tag.equals(exceptTag))
			{
				dismissDialog(tag);
			}
		}
	}
	
	/**
	 * The minute count comes from frozenUntil as last set by updateLockState.
	 */
	private AlertDialogFragment createFrozenDialog()
	{
		AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
		return
			builder.setTitle(LocaleResources.resources.frozenTitle)
				   .setMessage(String.format(LocaleResources.resources.frozenMessage, minutesRemaining(frozenUntil)))
				   .setNegativeId(android.R.string.cancel)
				   .setPositiveText(LocaleResources.resources.frozenPositiveText)
				   .setCancelable(false)
				   .build();
	}
	
	private AlertDialogFragment createInvalidDialog()
	{
		AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
		return
			builder.setTitle(LocaleResources.resources.invalidTitle)
				   .setMessage(LocaleResources.resources.invalidMessage)
				   .setPositiveText(LocaleResources.resources.okText)
				   .setCancelable(false)
				   .build();
	}
	
	private AlertDialogFragment createForgotDialog()
	{
		AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
		return
			builder.setTitle(LocaleResources.resources.forgotTitle)
				   .setMessage(LocaleResources.resources.forgotMessage)
				   .setNegativeText(LocaleResources.resources.cancelText)
				   .setPositiveText(LocaleResources.resources.okText)
				   .setCancelable(false)
				   .build();
	}
	
	/* override AlertDialogCallback */
	@Override
	public void positiveClicked(AlertDialogFragment dlg)
	{
		// Frozen and forgot both reset the model and restart login; invalid only restarts login.
		String tag = dlg.getTag();
		if (TAG_DIALOG_FROZEN.equals(tag))
		{
			resetAndLogin();
		}
		else if (TAG_DIALOG_INVALID.equals(tag))
		{
			onRetry();
		}
		else if (TAG_DIALOG_FORGOT.equals(tag))
		{
			resetAndLogin();
		}
	}
	
	@Override
	public void negativeClicked(AlertDialogFragment dlg)
	{
		// The negative button closes the screen only when going back is allowed.
		if(allowGoBack)
		{
			finish();
		}
	}
	
	@Override
	public void dismissed(AlertDialogFragment dlg)
	{
	}
	
	@Override
	public void cancelled(AlertDialogFragment dlg)
	{
	}
}
