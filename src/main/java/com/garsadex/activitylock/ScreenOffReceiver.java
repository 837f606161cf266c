package com.garsadex.activitylock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;

/**
 * 灭屏广播的接收器：记下屏幕已关闭，下次返回时判断是否锁定
 */
class ScreenOffReceiver extends BroadcastReceiver
{
	final ActivityMonitor monitor;

	ScreenOffReceiver(ActivityMonitor monitor)
	{
		this.monitor = monitor;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{
			Log.info("ActivityMonitor", "screen off");
			monitor.screenOff = true;
		}
	}
}
