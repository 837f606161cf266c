/*
 * Intercepts getContentProvider on the hooked activity manager and, for a few authorities, swaps
 * the provider inside the returned holder for a reflective proxy. The original lookup runs first
 * and a null holder is passed straight back. External-storage documents get
 * DocumentsProviderGuard; media and downloads get a second holder fetched under the redirected
 * authority, and RedirectingProviderHandler receives both providers. The package name read at
 * construction sets safeMode, which keeps the isolated media and downloads packages from
 * redirecting lookups to their own authorities.
 */
package com.garsadex.sec.providerhook;

import android.content.Context;
import android.os.Build;

import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.sec.intentcheck.ProviderSafeMode;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ProviderRedirectHandler implements InvocationHandler {
	private final Object target;

	private boolean enabled;

	/**
	 * Fetched once; invoke reads its crypt and separate flags from this same object on every call.
	 */
	private final SafeConfig config = SafeConfigManager.getInstance().getConfig();

	private final ProviderSafeMode safeMode;

	public ProviderRedirectHandler(Context context, Object target) {
		this.target = target;
		final String packageName = context.getPackageName();
		if ("com.garsadex.emm.media".equals(packageName)) {
			safeMode = ProviderSafeMode.SAFE_MEDIA_SERVICE;
		} else if ("com.garsadex.providers.downloads".equals(packageName)) {
			safeMode = ProviderSafeMode.SAFE_DOWNLOADS;
		} else {
			safeMode = ProviderSafeMode.NONE;
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Every other method, and every call while disabled, goes to the real activity manager
		// unchanged.
		if (!enabled || !method.getName().equals("getContentProvider")) {
			return HookInstaller.invokeUnwrapped(target, method, args);
		}
		// The authority argument sits at index 2 on API 29 and later and at index 1 before; the
		// same index is rewritten below for the second lookup.
		String authority = Build.VERSION.SDK_INT >= 29 ? (String) args[2] : (String) args[1];
		// Starts as the global crypt-or-separate flag; the media branch may clear it and the
		// downloads branch forces it true regardless of config.
		boolean shouldReplace = config.fileCryptEnabled || config.separateEnabled;
		// This lookup runs before args is edited, so holder belongs to the authority the caller
		// asked for.
		Object holder = HookInstaller.invokeUnwrapped(target, method, args);
		if (holder == null) {
			return null;
		}
		Object redirectHolder = null;
		// Documents get the guard only when crypt or separate is on, and return here so they never
		// reach wrapProvider.
		if ("com.android.externalstorage.documents".equals(authority) && shouldReplace) {
			replaceProvider(authority, holder);
			return holder;
		} else if ("media".equals(authority)) {
			Log.info("ContentProviderHook", "MediaProvider detected!. authority(%s) method(%s)", authority, method.getName());
			if (safeMode == ProviderSafeMode.SAFE_MEDIA_SERVICE) {
				// Inside the safe media package nothing is wrapped, whatever the config says.
				shouldReplace = false;
				Log.info("ContentProviderHook", "no need redirect mediaProvider for safe media!");
			} else {
				// args is edited in place and reused for a second lookup; holder keeps the real
				// provider while redirectHolder carries the provider of the redirected authority.
				if (Build.VERSION.SDK_INT >= 29) {
					args[2] = "com.garsadex.emm.providers.media";
					Log.info("ContentProviderHook", "modify authority to  " + args[2]);
				} else {
					args[1] = "com.garsadex.emm.providers.media";
				}
				redirectHolder = HookInstaller.invokeUnwrapped(target, method, args);
				Log.info("ContentProviderHook", "redirectHolder " + redirectHolder);
			}
		} else if (safeMode != ProviderSafeMode.SAFE_DOWNLOADS && "downloads".equals(authority)) {
			Log.info("ContentProviderHook", "DownloadProvider detected");
			if (Build.VERSION.SDK_INT >= 29) {
				args[2] = "garsadex_downloads";
			} else {
				args[1] = "garsadex_downloads";
			}
			redirectHolder = HookInstaller.invokeUnwrapped(target, method, args);
			Log.info("ContentProviderHook", "redirectHolder " + redirectHolder);
			// Forced on so downloads are wrapped even when crypt and separate are off;
			// RedirectingProviderHandler then decides per call from network isolation.
			shouldReplace = true;
		}
		Log.info("ContentProviderHook", "shouldReplace:" + shouldReplace + " authority:" + authority);
		if (shouldReplace) {
			wrapProvider(authority, holder, redirectHolder);
		}
		return holder;
	}


	/**
	 * Swaps the holder's provider field for a DocumentsProviderGuard proxy via reflection; a null
	 * provider leaves the holder untouched, and a reflection failure is only logged, leaving the
	 * original provider in place.
	 */
	private static void replaceProvider(String authority, Object holder) {
		try {
			Field providerField = Class.forName(ContentProviderHook.providerHolderClass).getField("provider");
			providerField.setAccessible(true);
			Object delegateProvider = providerField.get(holder);
			if (delegateProvider == null) {
				return;
			}

			Class<?>[] interfaces = new Class[1];
			interfaces[0] = Class.forName("android.content.IContentProvider");

			InvocationHandler handler = new DocumentsProviderGuard(authority, delegateProvider);
			Object providerDelegator = Proxy.newProxyInstance(interfaces[0].getClassLoader(),
					interfaces, handler);
			providerField.set(holder, providerDelegator);
			Log.info("ContentProviderHook", "replaceDocumentsProvider  " + holder);
		} catch (Exception e) {
			Log.error("ContentProviderHook", "replace failed.", e);
		}
	}

	/**
	 * Same reflective swap as replaceProvider but with RedirectingProviderHandler, which gets the
	 * original provider and the one read from redirectHolder; a null redirectHolder leaves
	 * redirectProvider null.
	 */
	private static void wrapProvider(String authority, Object holder, Object redirectHolder) {
		try {
			Field providerField = Class.forName(ContentProviderHook.providerHolderClass).getField("provider");
			providerField.setAccessible(true);
			Object delegateProvider = providerField.get(holder);
			if (delegateProvider == null) {
				Log.info("ContentProviderHook", "delegateProvider is null!.");
				return;
			}
			Object redirectProvider = null;
			if (null != redirectHolder) {
				redirectProvider = providerField.get(redirectHolder);
			}

			Class<?>[] interfaces = new Class[1];
			interfaces[0] = Class.forName("android.content.IContentProvider");

			InvocationHandler handler = new RedirectingProviderHandler(authority, delegateProvider, redirectProvider);
			Object providerDelegator = Proxy.newProxyInstance(interfaces[0].getClassLoader(),
					interfaces, handler);
			providerField.set(holder, providerDelegator);
		} catch (Exception e) {
			Log.error("ContentProviderHook", "replace failed.", e);
		}
	}
}
