/*
 * Drives the lock logic from activity lifecycle events for ActivityMonitor. It keeps the monitor's
 * list of live activities and its current activity, and on pause records the hidden time. On each
 * resume it picks one path: lock the model when the lock screen itself resumes, clear the
 * off-screen flags for auth screens, or, for any other activity, redirect to authentication or
 * lock when needed. A redirect either brings the task's recorded auth activities back to front or
 * launches the auth, work-login or lock screen.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsadex.activity.BaseActivity;
import com.garsadex.activity.BaseAuthActivity;
import com.garsadex.activity.EasyappUtilNonTransparent;
import com.garsadex.activityhook.UnfilteredLifecycleCallbacks;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedActivity;

import java.util.List;

class LifecycleCallback implements UnfilteredLifecycleCallbacks
{
	final ActivityMonitor monitor;

	LifecycleCallback(ActivityMonitor monitor)
	{
		this.monitor = monitor;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		Log.debug("ActivityMonitor",
				 	"onActivityCreated: " + activity.getClass().getName());

		// Every created activity is tracked so finishAll can finish it; onActivityDestroyed
		// removes it again.
		monitor.activities.add(activity);
		if (monitor.taskListener != null && !(activity instanceof BaseActivity))
		{
			monitor.taskListener.onAuthActivityCreated(activity);
		}
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		Log.debug("ActivityMonitor",
				 	"onActivityStarted: " + activity.getClass().getName());
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		Log.debug("ActivityMonitor",
			  		"onActivityResumed: " + activity.getClass().getName());

		// onActivityPaused sets this back to null, which the background callbacks rely on.
		monitor.currentActivity = activity;

		// When the lock screen resumes while locking is due but the model is still unlocked, the
		// model is switched to locked.
		if (activity instanceof LockActivity && monitor.shouldLock()
			    					&& !monitor.lockState.isLocked())
		{
			monitor.lockState.lock().reset();
		}
		else if (activity instanceof BaseAuthActivity
					|| activity instanceof HookedActivity)
		{
			/* 认证相关界面，重置屏幕和后台状态 */
			monitor.resetScreenState();
		}
		else
		{
			// shouldLock reloads the lock config on each call; shouldAuthWork is checked again
			// inside launchAuthFor to choose the target screen.
			if (monitor.shouldAuthWork() || monitor.isAuthRequired()
					|| monitor.shouldLock() || monitor.isAuthPending())
			{
				List list = (List)monitor.authActivitiesByTask
					.get(activity.getTaskId());
				Log.debug("ActivityMonitor", "taskId: " + activity.getTaskId());
				// A task that already holds auth activities gets them reordered to the front
				// instead of a new screen being started.
				if (list != null && !list.isEmpty())
				{
					bringTasksToFront(list, activity);
				}
				else
				{
					launchAuthFor(activity);
				}
			}

			// releaseNotifier runs only on the first ordinary resume after leaving the screen;
			// clearing both flags then keeps later resumes from counting as returns from
			// background.
			if (monitor.screenOff || monitor.inBackground)
			{
				monitor.aworkManager.releaseNotifier();
			}
			monitor.screenOff = false;
			monitor.inBackground = false;
		}
	}

	/**
	 * Restarts each recorded activity from its own intent with REORDER_TO_FRONT, so an existing
	 * instance moves to the top; setFlags replaces whatever flags that intent carried.
	 */
	private void bringTasksToFront(List list, Activity activity)
	{
		for (Activity task : (List<Activity>) list)
		{
			Intent i = task.getIntent();
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						   | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
							   | Intent.FLAG_FROM_BACKGROUND);
			activity.startActivity(i);
			Log.info("ActivityMonitor", "bring to front: " + i.getComponent());
		}
	}

	/**
	 * Picks the target by priority: work-area login when shouldAuthWork holds, then the auth
	 * screen when auth is required or pending, otherwise the lock screen after the model is marked
	 * locked.
	 */
	private void launchAuthFor(Activity activity)
	{
		if (monitor.shouldAuthWork())
		{
			monitor.aworkManager.startAworkToWorkArea(activity);
			Log.debug("ActivityMonitor", "start WorkLoginActivity");
		}
		else if (monitor.isAuthRequired() || monitor.isAuthPending())
		{
			Intent i = new Intent(activity, EasyappUtilNonTransparent.class);
			i.putExtra("EasyApp.ShowMeReason", 1);
			activity.startActivity(i);
			Log.debug("ActivityMonitor", "start AuthActivity...");
		}
		else
		{
			/* 无需重新认证，则弹出锁屏界面 */
			monitor.lockState.lock().reset();
			LockLauncher.startLockOrAuth(monitor.aworkManager, activity);
			Log.debug("ActivityMonitor", "start LockActivity...");
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		Log.debug("ActivityMonitor",
			 	"onActivityPaused: " + activity.getClass().getName());

		// Null here is what lets ForegroundCallback and TrimMemoryCallback set inBackground.
		monitor.currentActivity = null;

		/* 更新最后隐藏的时间 */
		monitor.lockState.loadConfig().updateLastHiddenTimeIfNeed()
			.reset();
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		Log.debug("ActivityMonitor",
				  "onActivityStopped: " + activity.getClass().getName());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle out)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		Log.debug("ActivityMonitor",
			 	"onActivityDestroyed: " + activity.getClass().getName() +
			  	", isFinishing: " + activity.isFinishing());
		// Keeps the activities list limited to activities not yet destroyed.
		monitor.activities.remove(activity);
	}
}
