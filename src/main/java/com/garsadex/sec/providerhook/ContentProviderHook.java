/*
 * Holds the shared tables and entry point for redirecting content-provider lookups. install wraps
 * the activity manager through HookInstaller with a ProviderHandlerFactory, so each
 * getContentProvider call passes through ProviderRedirectHandler, then stores the
 * SecureProviderManager that RedirectingProviderHandler later asks for per-URI policy. sourceUris
 * and targetUris are parallel arrays read by index in the URI rewrite, and providerHolderClass
 * tells the reflection code which class declares the provider field.
 */
package com.garsadex.sec.providerhook;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;

public class ContentProviderHook {

	/**
	 * Read by RedirectingProviderHandler.handleRemoteOpen when a redirected file is opened, so
	 * install must have completed before such opens happen.
	 */
	static SecureProviderManager hookInstance;

	/**
	 * 替换系统提供的 媒体URI 和下载的URI
	 */
	public static final String[] sourceUris = new String[]{
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(),
			MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.toString(),
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(),
			MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI.toString(),
			DownloadProviderUris.DOWNLOADS_URI.toString()
	};

	/**
	 * Matched to sourceUris by index: entry m here replaces the prefix sourceUris[m], so both
	 * arrays must keep the same length and order.
	 */
	public static final String[] targetUris = new String[]{
			MediaProviderUris.IMAGES_URI.toString(),
			MediaProviderUris.IMAGE_THUMBNAILS_URI.toString(),
			MediaProviderUris.VIDEO_URI.toString(),
			MediaProviderUris.VIDEO_THUMBNAILS_URI.toString(),
			DownloadProviderUris.GARSADEX_DOWNLOADS_URI.toString()
	};

	/**
	 * Base for the placeholder URI that a blocked downloads insert returns, with id 0 appended by
	 * ContentUris.withAppendedId.
	 */
	static final Uri DUMMY_URI = Uri.parse("content://com.garsadex.dummy_provider/");

	// ContentProviderHolder is nested in IActivityManager before API 26 and a top-level class from API 26 on.
	static String providerHolderClass;

	static {
		if (Build.VERSION.SDK_INT < 26) {
			providerHolderClass = "android.app.IActivityManager$ContentProviderHolder";
		} else {
			providerHolderClass = "android.app.ContentProviderHolder";
		}
	}


	public static void install(Context context) {
		try {
			ProviderHandlerFactory factory = new ProviderHandlerFactory(context);
			HookInstaller.hookActivityManager(factory);
			// Runs after hookActivityManager, so if hooking throws, hookInstance stays unset and
			// the failure is only logged.
			hookInstance = SecureProviderManager.getInstance().withContext(context);
		} catch (Exception e) {
			Log.error("ContentProviderHook", "installHook hook failed.", e);
		}
	}
}
