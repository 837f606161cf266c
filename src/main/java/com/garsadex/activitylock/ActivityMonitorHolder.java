/*
 * Holds the single ActivityMonitor, built when this holder class is first initialized.
 */
package com.garsadex.activitylock;

/**
 * ActivityMonitor 单例的持有者，首次访问时创建实例。
 */
class ActivityMonitorHolder
{
	static final ActivityMonitor instance = new ActivityMonitor();
}
