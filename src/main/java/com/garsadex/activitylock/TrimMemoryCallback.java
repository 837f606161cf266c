/*
 * Marks ActivityMonitor as in background when the system reports a trim level of
 * TRIM_MEMORY_UI_HIDDEN or higher while no activity is resumed; lower levels are only logged.
 */
package com.garsadex.activitylock;

import android.content.ComponentCallbacks2;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.TrimMemoryListener;

class TrimMemoryCallback implements TrimMemoryListener
{
	final ActivityMonitor monitor;

	TrimMemoryCallback(ActivityMonitor monitor)
	{
		this.monitor = monitor;
	}

	@Override
	public void onTrimMemory(int level)
	{
		Log.debug("ActivityMonitor", "onTrimMemory: " + level);

		//当前没有界面时才算是进入后台
		if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && monitor.currentActivity == null)
		{
			Log.info("ActivityMonitor", "into background");
			monitor.inBackground = true;
		}
	}
}
