/*
 * Wraps an ActivityThread$ActivityClientRecord and reads its token, intent and referrer through
 * reflection. The fields are looked up once, in the static block. If a lookup fails, that field
 * stays null, so its getter throws inside its own try, logs the error and returns null. The
 * referrer is only looked up and read from API 22 on.
 */
package com.garsadex.sec.share;

import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.reflect.Field;

public class LaunchActivityInfo {
	private static final Field tokenField;
	private static final Field intentField;
	private static final Field referrerField;

	// Hidden fields of ActivityThread.ActivityClientRecord, resolved by reflection
	static {
		Field token = null;
		Field intent = null;
		Field referrer = null;
		Class activityClientRecordClass;
		try {
			activityClientRecordClass = Class.forName("android.app.ActivityThread$ActivityClientRecord");
			// A missing token field throws before intent and referrer are looked up, which leaves
			// all three null.
			token = activityClientRecordClass.getDeclaredField("token");
			token.setAccessible(true);
			intent = activityClientRecordClass.getDeclaredField("intent");
			intent.setAccessible(true);
			if (Build.VERSION.SDK_INT >= 22) {
				referrer = activityClientRecordClass.getDeclaredField("referrer");
				try {
					referrer.setAccessible(true);
				} catch(Exception ignored) {}
			}
		} catch (Exception ignored) {}

		tokenField = token;
		intentField = intent;
		referrerField = referrer;
	}

	/**
	 * Must be an ActivityClientRecord instance; with any other object, each getter logs an error
	 * and returns null.
	 */
	private final Object activityRecord;

	public LaunchActivityInfo(final Object activityRecord) {
		this.activityRecord = activityRecord;
	}

	public IBinder getToken() {
		try {
			return (IBinder) tokenField.get(activityRecord);
		} catch (Exception e) {
			Log.error("ActivityClientRecordCompat", "Cannot get token from " + activityRecord, e);
			return null;
		}
	}

	public Intent getIntent() {
		try {
			return (Intent) intentField.get(activityRecord);
		} catch (Exception e) {
			Log.error("ActivityClientRecordCompat", "Cannot get intent from " + activityRecord, e);
			return null;
		}
	}

	public String getReferrer() {
		// Below API 22 referrerField is null anyway; returning early avoids logging an error.
		if (Build.VERSION.SDK_INT < 22) {
			return null;
		}
		try {
			return (String) referrerField.get(activityRecord);
		} catch (Exception e) {
			Log.error("ActivityClientRecordCompat", "Cannot get referrer from " + activityRecord, e);
			return null;
		}
	}
}
