/*
 * Shows the pattern lock in one of two roles read from the intent: authType 0 checks the entered
 * pattern against the stored password, and 1 returns the entered pattern to the caller. The stored
 * password and failure count live in LockConfigManager and are reloaded in onCreate, onResume and
 * before each check. With no stored password or five or more failures the user gets the failure
 * dialog. An expired resource or missing session file brings the retry prompt, and onRetry clears
 * cookies and the session file before switchUser. unlockAndFinish clears the locked flag and the
 * monitor's off-screen flags before finishing.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garsadex.activity.BaseAuthActivity;
import com.garsadex.activity.EasyappUtilNonTransparent;
import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activitylock.view.LockPageView;
import com.garsadex.activitylock.view.CancelCallback;
import com.garsadex.activitylock.view.PatternSavedCallback;
import com.garsadex.activitylock.view.RetryCallback;
import com.garsadex.auth.AuthListener;
import com.garsadex.auth.SessionManager;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.safeapp.ActivityLockManager;
import com.garsadex.ssl.vpn.common.CookieHelper;
import com.garsadex.ssl.vpn.common.EmmErrorLog;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.ValueStore;

import java.io.File;

/**
 * <p>	手势密码锁定界面
 *
 */
public class LockActivity extends BaseAuthActivity implements PatternSavedCallback, CancelCallback, RetryCallback
{
	
	/* 手势密码的用途：0 身份认证，1 设置密码 */
	private int authType = 0;
	
	/* 是否在启动阶段的认证? */
	private boolean startupAuth = false;
	
	/* 是否支持注销用户? */
	private SafeConfig session;
	
	/* 锁定的配置管理器 */
	LockConfigManager lockStore;
	
	/**
	 * Supplies the selected VPN address and port that switchUser uses for startup authentication.
	 */
	private ValueStore settings;
	
	/* 手势密码的页面视图 */
	private LockPageView pageView = null;
	
	/* 当前保存的密码 */
	private String password = null;
	
	/* 认证的监听器 */
	private final AuthListener lockAuthListener = new LockLoginCallback(this);
	
	/* 启动阶段要求一起认证时的监听器 */
	private final AuthListener startupAuthListener = new LockAuthListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		DisplayUtils.applyTheme(this);
		/* 获取手势密码的用途： 用于身份认证/PIN码 */
		Intent intent = getIntent();
		// Missing extras default to authentication (0) and a lock that is not part of startup.
		authType = intent.getIntExtra("EasyApp.Lock.AuthType", 0);
		startupAuth = intent.getBooleanExtra("EasyApp.Lock.StartupAuth", false);
		
		lockStore = LockConfigManager.getInstance();
		settings = ValueStore.getInstance();
		session = SafeConfigManager.getInstance().getConfig();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full screen only in authentication mode.
		if (0 == authType)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		pageView = new LockPageView(this, authType, session.vpnEnabled);
		setContentView(pageView);
		pageView.setOnSubmitListener(this);
		pageView.setOnForgotPasswordListener(this);
		pageView.setOnSwitchUserListener(this);
		EmmErrorLog.logEmmError(6914, "show pattern lock");
		
		// Loaded here as well so both roles can finish early in onCreate, before the first resume.
		lockStore.loadConfig();
		password = lockStore.get("LockPassword", null);
		if (1 == authType)
		{
			if (hasPasswordAndAttemptsLeft())
			{
				/* 已有密码且失败次数未超限，无需重新设置 */
				finish();
			}
		}
		else if (!startupAuth && !activityLock.shouldLock())
		{
			// Outside startup, a lock the monitor no longer requires is cleared and the screen
			// closes at once.
			unlockAndFinish();
		}
	}

	/**
	 * Usable means a non-empty stored password and fewer than five recorded failures; a stored
	 * count of "4" gives true, "5" gives false, and a non-numeric count throws
	 * NumberFormatException.
	 */
	private boolean hasPasswordAndAttemptsLeft()
	{
		String password_ = lockStore.get("LockPassword", null);
		int failedTimes = Integer.parseInt(lockStore.get("AuthFailedTimes", "0"));
		return !TextUtils.isEmpty(password_) && failedTimes < 5;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloaded on every resume so changes made while this screen was paused are seen.
		lockStore.loadConfig();
		password = lockStore.get("LockPassword", null);
		if (1 == authType)
		{
			if (hasPasswordAndAttemptsLeft())
			{
				/* 已有密码且失败次数未超限，无需重新设置 */
				finish();
			}
			// Set-up mode stops here; the checks below apply only to authentication.
			return;
		}
		
		if (!startupAuth && !activityLock.shouldLock())
		{
			unlockAndFinish();
			return;
		}
		// The lock is now on screen, so the monitor's off-screen flags are cleared.
		activityLock.resetScreenState();
			
		int failedTimes = Integer.parseInt(lockStore.get("AuthFailedTimes", "0"));
		boolean noSession = false;
		// The session file is checked only with VPN enabled and a logged-in session; its path
		// comes from settings with a fallback path, and a missing file counts as no session.
		if (session.vpnEnabled && vpnSession.isLoggedIn())
		{
			ValueStore s = ValueStore.getInstance();
			final String SESSION = (String) s.getOrDefault("Settings_SessionFile", "com.example.easyapp.no_this_file");
			noSession = !new File(SESSION).exists();
		}
			
			
		/* 没有密码或失败次数超限时提示失效；资源过期或会话文件不存在时提示重试 */
		if ((password == null) ||
			(failedTimes >= 5)) /* 密码输错超过指定次数 */
		{
			/* 密码错误：对话框清屏，显示错误 */
			clearDialogs();
			showFailedDialog();
		}
		else if (lockStore.isResourceExpired() || noSession)
		{
			/* 密码还有效，资源已经超时，给用户一个机会，发起重新认证：清屏，提示重试 */
			clearDialogs();
			promptRetry();			
		}
	}
	
	@Override
	public void onPatternSaved(String pwd)
	{
		if (0 == authType)
		{
			if(password.equals(pwd))
			{
				lockStore.loadConfig();
				// A correct pattern resets the failure count to zero and saves it before
				// unlocking.
				lockStore.put("AuthFailedTimes",Integer.toString(0));
				lockStore.saveConfig();
				setResult(Activity.RESULT_OK);
				EmmErrorLog.logEmmError(6918, "pattern-lock auth passed");
				unlockAndFinish();
			}
			else
			{
				int failedTimes;
				int leftTimes;
				lockStore.loadConfig();
				// The count is reloaded and incremented, and leftTimes is five minus it, floored
				// at zero. Example: stored 3 gives failedTimes 4 and leftTimes 1; stored 5 gives
				// 6, clamped to 0.
				failedTimes = Integer.parseInt(lockStore.get("AuthFailedTimes", "0")) + 1;
				leftTimes = 5 - failedTimes;
				if (leftTimes < 0)
				{
					leftTimes = 0;
				}
				LocaleResources resources = LocaleResources.resources;	
				String content = String.format(resources.wrongAttemptsLeft, leftTimes);
				pageView.setDisplayMode(0, content);
				lockStore.put("AuthFailedTimes",Integer.toString(failedTimes));
				lockStore.saveConfig();
				EmmErrorLog.logEmmError(6917, "pattern-lock auth failed");
				// At zero attempts left the session file and cookies are removed before the
				// failure dialog appears.
				if (leftTimes == 0)
				{
					/* no attempts left. */
					
					/* delete session file and clean cookies */
					SessionManager.deleteSessionFile();
					CookieHelper.clearCookies(this);
					
					showFailedDialog();
				}
			}
		}
		else
		{
			// In set-up mode the pattern goes back to the caller in the AuthPassword extra with
			// RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("EasyApp.Lock.AuthPassword", pwd);
			setResult(Activity.RESULT_OK, intent);
			Toast.makeText(this, LocaleResources.resources.authSuccessToast, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	public void onRetry()
	{
		EmmErrorLog.logEmmError(6920, "start switching user...");
				
		CookieHelper.clearCookies(this);
		
		SessionManager.deleteSessionFile();
		
		switchUser();
	}
	
	/**
	 * Clears any open dialogs, then shows the retry alert whose answer SessionInvalidCallback
	 * handles.
	 */
	public void promptRetry()
	{
		clearDialogs();
		
		LocaleResources resources = LocaleResources.resources;
		showAlert(2,
						resources.retryTitle, resources.retryMessage,
						new SessionInvalidCallback(this));
	}
	
	private void showFailedDialog()
	{
		LocaleResources resources = LocaleResources.resources;
		showAlert(2,
						resources.invalidTitle, resources.invalidMessage,
						new LogoutCallback(this));
	}
	
	/**
	 * Reached through CancelCallback; shows the forgot-pattern alert handled by
	 * PatternCleanCallback.
	 */
	@Override
	public void onCancel()
	{	
		LocaleResources resources = LocaleResources.resources;
		showAlert(8,
						resources.forgotTitle, resources.forgotMessage,
						new PatternCleanCallback(this));
	}
	
	/**
	 * Back is consumed, so this screen closes only through unlock or the dialogs.
	 */
	@Override
	public void onBackPressed()
	{
		/* do nothing, consumes it. */
	}
	
	/**
	 * Without startup auth it registers lockAuthListener, shows progress and logs out, and runs
	 * logoutAndShowReason at once if there is no login or vpnLogout returns false. With startup
	 * auth and VPN enabled it registers startupAuthListener and restarts VPN initialization with
	 * the stored address and port; if that start fails, the VPN is reset and the lock closes.
	 */
	final void switchUser()
	{
		/* 启动阶段的认证且未启用安全配置时，直接取消并解锁 */
		if (!session.vpnEnabled && this.startupAuth)
		{
			setResult(Activity.RESULT_CANCELED);
			unlockAndFinish();
			return;
		}
		
		LocaleResources resources = LocaleResources.resources;
		if (this.startupAuth)
		{
			setResult(Activity.RESULT_CANCELED);
			authManager.addListener(this.startupAuthListener);
			String vpnAddress = (String)settings.getOrDefault("Settings_SelectedVpnAddr", null);
			int vpnPort = (Integer)settings.getOrDefault("Settings_SelectedVpnPort", 0);
			if (!authManager.startVpnInit(vpnAddress, vpnPort))
			{
				vpnSession.vpnReset();
				unlockAndFinish();
				/* 已结束锁屏，不再显示注销提示 */
				return;
			}
			showProgress(resources.logoutTitle, resources.logoutMessage);
			return;
		}
		
		authManager.addListener(this.lockAuthListener);
		showProgress(resources.logoutTitle, resources.logoutMessage);
		if (!this.vpnSession.isLoggedIn())
		{
			logoutAndShowReason();
			return;
		}
		
		if(!this.vpnSession.vpnLogout())
		{
			logoutAndShowReason();
		}
	}
	
	/**
	 * lockAuthListener is removed first so later auth events no longer reach this screen; then the
	 * VPN session is reset, the reason screen opens and the lock closes.
	 */
	final void logoutAndShowReason()
	{
		clearDialogs();
		this.authManager.removeListener(this.lockAuthListener);
		
		this.resetVpnSession();
		
		/* 显示被注销的原因 */
		final Intent i = new Intent(this, EasyappUtilNonTransparent.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("EasyApp.ShowMeReason", 1);
		startActivity(i);
		
		unlockAndFinish();
	}
	
	final void resetVpnSession()
	{
		this.vpnSession.vpnReset();
		this.vpnSession.clearAuthInfo();
	}
	
	/**
	 * Clears the locked flag through ActivityLockManager and the monitor's off-screen flags, so
	 * the next resume does not lock again straight away.
	 */
	final void unlockAndFinish()
	{
		Log.info("EasyApp.Lock.LockActivity", "unlock");
		/* clear the locked state */
		ActivityLockManager.getInstance().getLock().setLocked(false).reset();
		activityLock.resetBackgroundState();
		finish();
	}
}
