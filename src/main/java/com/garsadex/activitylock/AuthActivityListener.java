package com.garsadex.activitylock;

import android.app.Activity;

/**
 * Activity 创建的监听
 *
 */
public interface AuthActivityListener
{

	/**
	 * 非 BaseActivity 的 Activity 被创建时调用的方法
	 *
	 * @param activity 被创建的Activity
	 */
	void onAuthActivityCreated(Activity activity);
}
