/*
 * Tracks app-wide visibility state and decides whether a resuming activity should be sent to the
 * lock screen or to re-authentication. init registers four listener objects with the application:
 * lifecycle callbacks, a screen-off receiver, a trim-memory listener and a foreground-tracker
 * listener. Each holds this monitor, and the shown callbacks write its package-private fields
 * screenOff, inBackground, currentActivity and activities directly. shouldLock and shouldAuthWork
 * combine those flags with the LockModel and WorkConfig handed to init, so init must run before
 * either is called. stop unregisters the same four objects.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;

import com.garsadex.activitylock.model.LockModel;
import com.garsadex.auth.AuthStatus;
import com.garsadex.awork.WorkConfig;
import com.garsadex.awork.AworkManager;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.classloaderhook.TrimMemoryListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityMonitor
{
	
	public static ActivityMonitor getInstance()
	{
		return ActivityMonitorHolder.instance;
	}
	
	/**
	 * Package-private so that code outside the package reaches the shared instance only through
	 * getInstance.
	 */
	ActivityMonitor(){} 

	/**
	 * Guards init and stop, so listeners are registered at most once and are unregistered only
	 * after an init has finished.
	 */
	private boolean registered = false;

	private Application application;
	
	private WorkConfig workAuth;
	AworkManager aworkManager;
	LockModel lockState;
	
	/**
	 * screenOff and inBackground record that the app left the screen since the last ordinary
	 * resume; LifecycleCallback clears both when a non-auth activity resumes, and so do the two
	 * reset methods.
	 */
	boolean screenOff = false;
	boolean inBackground = false;
	
	/**
	 * Holds the activity between onActivityResumed and onActivityPaused, else null; the background
	 * callbacks read null as no visible UI.
	 */
	Activity currentActivity = null;
	
	public void init(Application context, WorkConfig workAuth,
					 AworkManager aworkManager, LockModel lockState)
	{
		// A repeated init is ignored, so the first set of dependencies stays in place.
		if (registered)
		{
			return;
		}
		
		this.application = context;
		this.workAuth = workAuth;
		this.aworkManager = aworkManager;
		this.lockState = lockState;

		context.registerActivityLifecycleCallbacks(lifecycleCallbacks);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(screenReceiver, filter);

		HookedApplication.getInstance().addTrimMemoryListener(trimMemoryListener);
		ForegroundTracker.getOrInit(context).addListener(foregroundListener);
		registered = true;
	}
	
	/* 注销init中注册的回调和广播 */
	public void stop()
	{
		// Without a prior init the application field is still null, so stop must return here.
		if (!registered)
		{
			return;
		}

		application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		application.unregisterReceiver(screenReceiver);
		HookedApplication.getInstance().removeTrimMemoryListener(trimMemoryListener);
		ForegroundTracker.getOrInit(application).removeListener(foregroundListener);
		registered = false;
	}
	
	/**
	 * Created once per monitor and kept in final fields, so stop unregisters exactly the objects
	 * init registered.
	 */
	private final ForegroundListener foregroundListener = new ForegroundCallback(this);
	
	private final TrimMemoryListener trimMemoryListener = new TrimMemoryCallback(this);
	
	private final BroadcastReceiver screenReceiver = new ScreenOffReceiver(this);
	
	private final Application.ActivityLifecycleCallbacks lifecycleCallbacks
		= new LifecycleCallback(this);
	
	/* 记录当前Activity所在的栈信息 */
	final SparseArray authActivitiesByTask = new SparseArray();
	/**
	 * Files the activity under its task id, creating the task's list on first use; the list does
	 * not check for duplicates, so adding the same activity twice stores it twice.
	 */
	public void addAuthActivity(Activity activity)
	{
		if (activity == null)
		{
			return;
		}
		
		List list = (List)authActivitiesByTask.get(activity.getTaskId());
		
		if (list == null)
		{
			list = new ArrayList();
			authActivitiesByTask.put(activity.getTaskId(), list);
		}
		
		Log.info("ActivityMonitor", "addAuthActivity "
									+ activity.getClass().getName()
									+ " to task: "
									+ activity.getTaskId());
		
		list.add(activity);
	}
	
	/**
	 * Removes one occurrence of the activity from its task's list; an unknown task is ignored, and
	 * an emptied list stays in the map.
	 */
	public void removeAuthActivity(Activity activity)
	{
		if (activity == null)
		{
			return;
		}
		
		List list = (List)authActivitiesByTask.get(activity.getTaskId());
		
		if (list != null)
		{
			Log.info("ActivityMonitor", "removeAuthActivity "
										+ activity.getClass().getName()
										+ " from task: "
										+ activity.getTaskId());
			
			list.remove(activity);
		}
	}
	
	/* 记录当前Activity创建了但是还没有销毁的Activity */
	List activities = new ArrayList();
	
	/**
	 * Calls finish on each created, not yet destroyed activity; entries leave the list later in
	 * onActivityDestroyed, not here.
	 */
	public void finishAll()
	{
		for (int i = 0; i < activities.size(); i++)
		{
			Activity activity = (Activity) activities.get(i);
			if (activity != null)
			{
				activity.finish();
			}
		}
	}

	public Activity getCurrentActivity()
	{
		return currentActivity;
	}
	
	public boolean isAuthRequired()
	{
		return AuthStatus.getInstance().isAuthRequired();
	}
	
	public boolean isAuthPending()
	{
		return AuthStatus.getInstance().authPending;
	}

	/**
	 * Reloads the lock config first, then decides in order: disabled gives false, already locked
	 * gives true, otherwise it locks only if the app left the screen and no freeze time is
	 * recorded. Example: enabled, unlocked, inBackground true, last frozen time 0 gives true; with
	 * a frozen time of 120000 it gives false.
	 */
	public boolean shouldLock()
	{
		lockState.loadConfig();

		Log.debug("ActivityMonitor", "mLockEnabled: " + lockState.isEnabled() +
									", mLocked: " + lockState.isLocked() +
									", mScreenOff: " + screenOff +
									", mInBackground: " + inBackground);
		
		if (!lockState.isEnabled())
		{
			return false;
		}
		
		if (lockState.isLocked())
		{
			return true;
		}
		
		return (screenOff || inBackground) && hasNoFreezeTime();
	}

	/**
	 * Any non-positive last frozen time counts as no freeze.
	 */
	private boolean hasNoFreezeTime()
	{
		return lockState.getLastFrozenTime() <= 0;
	}

	/**
	 * Login type 0 turns work authentication off entirely. Example: type 1, inBackground true,
	 * manager installed, session valid, logged in but not force-locked gives true; the same case
	 * with force lock on gives false.
	 */
	public boolean shouldAuthWork()
	{
		if (workAuth.getLoginType() == 0)
		{
			return false;
		}

		return (inBackground || screenOff) && aworkManager.isInstalled() && isSessionValid()
			   && !(workAuth.isLoggedIn()
					&& lockState.loadConfig().isForceLocked());
	}

	private boolean isSessionValid()
	{
		// A null VPN info bundle counts as a valid session; otherwise the URL match decides.
		Bundle vpnInfo = workAuth.queryAllVpnUrl();
		if (null == vpnInfo)
		{
			return true;
		}

		return workAuth.isVpnUrlMatched(vpnInfo);
	}
	
	/* 重置屏幕和后台状态，下次返回时重新判断是否锁定 */
	public void resetBackgroundState()
	{
		screenOff = false;
		inBackground = false;
	}
	
	/* 重置屏幕和后台状态 */
	public void resetScreenState()
	{
		screenOff = false;
		inBackground = false;
	}

	/**
	 * Receives each created activity that is not a BaseActivity; while null, no one is notified.
	 */
	AuthActivityListener taskListener;

	public void setTaskListener(AuthActivityListener taskListener)
	{
		this.taskListener = taskListener;
	}
}
