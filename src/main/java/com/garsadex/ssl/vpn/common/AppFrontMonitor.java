/*
 * Tracks the app's running activities and whether it is in the foreground, and notifies registered
 * callbacks when that changes. init registers one lifecycle callbacks object, built with a
 * reference to this monitor. activityStack holds the activities, with the last element as the top
 * one. dispatchFrontState stores the new state and runs either the front or the back listener
 * list. getInstance returns the shared instance held by AppFrontMonitorHolder.
 */
package com.garsadex.ssl.vpn.common;

import android.app.Activity;
import android.app.Application;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AppFrontMonitor {
	/**
	 * list of activities running in current
	 */
	List activityStack = new LinkedList();
	/**
	 * Set by the first init call, so later calls return without registering the callbacks a second
	 * time.
	 */
	private boolean started;
	private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new AppFrontLifecycleCallbacks(this);
	private boolean isFront;
	/**
	 * listeners notified when the app comes to the front
	 */
	private List frontListeners = new ArrayList();
	/**
	 * listeners notified when the app goes to the background
	 */
	private List backListeners = new ArrayList();

	public void init(Application application) {
		if (started) {
			return;
		}

		this.started = true;
		application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	public Activity getTopActivity() {
		// An empty stack yields null rather than throwing.
		if (activityStack.size() == 0) {
			return null;
		}
		
		return (Activity) activityStack.get(activityStack.size() - 1);
	}
	
	public void addFrontListener(Callback callback)
	{
		// Callbacks already present (by equals) are skipped, so registering one twice still runs
		// it once per dispatch.
		if (!frontListeners.contains(callback)) {
			frontListeners.add(callback);
		}
	}

	public void addBackListener(Callback callback)
	{
		if (!backListeners.contains(callback)) {
			backListeners.add(callback);
		}
	}

	synchronized void dispatchFrontState(boolean on) {
		Log.info("AppFrontMonitor", "app is on " + ((on) ? "front" : "background"));
		// The state is stored before any callback runs.
		isFront = on;
		int i = 0;
		
		// Only one list runs per call. Callbacks run on the calling thread in registration order,
		// and an exception from one stops the rest.
		if (isFront) {
			for (i = 0 ; i < frontListeners.size() ; i ++){
				Callback callback = (Callback) frontListeners.get(i);
				callback.execute();
			}
		} 
		else
		{			
			for (i = 0 ; i < backListeners.size() ; i ++){
				Callback callback = (Callback) backListeners.get(i);
				callback.execute();
			}
		}
	}
	
	synchronized boolean removeActivity(Activity activity){
		boolean ret = false;
		Iterator iterator = activityStack.iterator();
		while (iterator.hasNext()) {
			Activity item = (Activity) iterator.next();
			// Matches by identity and removes at most the first occurrence; the result tells the
			// caller whether the activity was found.
			if(item == activity){
				Log.error("AppFrontMonitor", "removeactivity:"+activity.getClass().getName()+"iterator activity:"+item.getClass().getName()+" size = "+activityStack.size());
				ret = true;
				iterator.remove();
				break;
			}
		}
		return ret;
	}
	
	AppFrontMonitor() {

	}

	public static AppFrontMonitor getInstance() {
		return AppFrontMonitorHolder.defaultInstance;
	}
}
