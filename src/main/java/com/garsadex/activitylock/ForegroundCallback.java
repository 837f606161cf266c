/*
 * Receives foreground and background events for ActivityMonitor and marks the app as in background
 * only when no activity is currently resumed.
 */
package com.garsadex.activitylock;

import com.garsadex.bugreport.easyapp.logger.Log;

class ForegroundCallback implements ForegroundListener
{
	final ActivityMonitor monitor;

	ForegroundCallback(ActivityMonitor monitor)
	{
		this.monitor = monitor;
	}

	@Override
	public void onForeground()
	{
		// Foreground only logs; inBackground is cleared when an ordinary activity resumes.
		Log.debug("ActivityMonitor", "activity go into foreground");
	}

	@Override
	public void onBackground()
	{
		Log.debug("ActivityMonitor", "activity go into background");
		//当前没有界面时才算是进入后台
		if (monitor.currentActivity == null)
		{
			Log.info("ActivityMonitor", "into background");
			monitor.inBackground = true;
		}
	}
}
