/*
 * Finds which package launched an activity and carries that name in an intent extra.
 * resolveCallingPackage tries three sources in turn: the record's referrer, then
 * getLaunchedFromPackage, then getLaunchedFromUid mapped to a package name. It returns the first
 * non-empty answer, or null if none gives one. The two manager methods are looked up once, by
 * reflection, in the constructor. The static helpers store, read and remove the name under a
 * single extra key.
 */
package com.garsadex.sec.share;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.garsadex.awork.AworkManager;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.classloaderhook.ReflectionHelper;

import java.lang.reflect.Method;

public final class ShareIntents {

	private final Context context;
	private final Object activityManager;
	private final Method getLaunchedFromPackageMethod;
	private final Method getLaunchedFromUidMethod;

	public ShareIntents(final Context context, final Object activityManager) {
		this.context = context;
		this.activityManager = activityManager;
		Method getLaunchedFromPackage = null;
		// getLaunchedFromPackage is only looked up from API 18 and getLaunchedFromUid from API 16;
		// on older versions, or if the lookup fails, the method stays null and its step is
		// skipped.
		if (Build.VERSION.SDK_INT >= 18) {
			try {
				getLaunchedFromPackage = ReflectionHelper.findMethod(this.activityManager, "getLaunchedFromPackage",
						IBinder.class);
			} catch (NoSuchMethodException ignored) {
			}
		}

		Method getLaunchedFromUid = null;
		if (Build.VERSION.SDK_INT >= 16) {
			try {
				getLaunchedFromUid = ReflectionHelper.findMethod(this.activityManager, "getLaunchedFromUid",
						IBinder.class);
			} catch (NoSuchMethodException ignored) {
			}
		}

		getLaunchedFromPackageMethod = getLaunchedFromPackage;
		getLaunchedFromUidMethod = getLaunchedFromUid;

		Log.info("CallingPackageHelper", "IActivityManager = " + activityManager
				+ "\ngetLaunchedFromPackage = " + getLaunchedFromPackageMethod
				+ "\ngetLaunchedFromUid = " + getLaunchedFromUidMethod);
	}

	public String resolveCallingPackage(LaunchActivityInfo activityInfo) {
		String callingPackage = activityInfo.getReferrer();
		if (!TextUtils.isEmpty(callingPackage)) {
			return callingPackage;
		}

		// Without a token neither manager call can be made, so the search stops here.
		IBinder activityToken = activityInfo.getToken();
		if (activityToken == null) {
			return null;
		}

		if (getLaunchedFromPackageMethod != null) {
			try {
				// If the call throws, callingPackage keeps the empty or null referrer, which the
				// check below treats as no answer.
				callingPackage = (String) getLaunchedFromPackageMethod.invoke(activityManager, activityToken);
			} catch (Exception ignored) {
			}
			if (!TextUtils.isEmpty(callingPackage)) {
				return callingPackage;
			}
		}

		if (getLaunchedFromUidMethod != null) {
			try {
				int uid = (Integer) getLaunchedFromUidMethod.invoke(activityManager, activityToken);
				// Several packages can share one uid, and only the first is used: for example, a
				// result of ["a", "b"] gives "a".
				String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
				if (packageNames != null && packageNames.length > 0) {
					callingPackage = packageNames[0];
				}
			} catch (Exception ignored) {
			}
			if (!TextUtils.isEmpty(callingPackage)) {
				return callingPackage;
			}
		}

		return null;
	}

	/**
	 * 设置到intent中
	 */
	public static void setCallingPackage(Intent intent, String callingPackage) {
		Log.info("CallingPackageHelper", "callingPackage: " + callingPackage + ", intent=" + intent);
		if (intent != null) {
			intent.putExtra("com.garsadex.extra_calling_package", callingPackage);

			// Also copies the cancel-update flag from the intent onto the shared AworkManager,
			// setting it to false when the extra is absent.
			boolean isCancelUpdateByAWorkLauncher = intent.getBooleanExtra("com.garsadex.action.SAPP_UPDATE_CANCEL", false);
			Log.info("CallingPackageHelper", "isCancelUpdateByAWorkLauncher : " + isCancelUpdateByAWorkLauncher);
			AworkManager.getInstance(HookedApplication.getInstance().getBaseContext()).userCancelledUpdate = isCancelUpdateByAWorkLauncher;
		}
	}

	/**
	 * 获取intent中的callingPackge
	 */
	public static String getCallingPackage(Intent intent) {
		if (intent != null) {
			return intent.getStringExtra("com.garsadex.extra_calling_package");
		}
		return null;
	}

	/**
	 * The address the intent carries: its data, or else the text it sends.
	 */
	public static String getUrl(Intent intent) {
		// Returns null when the intent has neither data nor EXTRA_TEXT.
		return intent.getDataString() != null ? intent.getDataString() : intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	public static void clearCallingPackage(Intent intent) {
		if (intent != null) {
			// After this, getCallingPackage returns null for this intent.
			intent.removeExtra("com.garsadex.extra_calling_package");
		}
	}
}
