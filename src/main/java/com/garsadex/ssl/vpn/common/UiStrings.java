package com.garsadex.ssl.vpn.common;

/**
 * Other names under which the SDK reads its texts: all of them are the one LocaleResources
 * object that StringResourceInitializer fills.
 */
public class UiStrings {

	public static final LocaleResources text = LocaleResources.resources;
	public static final LocaleResources strings = LocaleResources.resources;
	public static final LocaleResources resources = LocaleResources.resources;

	public static void initLocale() {
		LocaleResources.initLocale();
	}

	public static class StringResources extends LocaleResources.StringResources {
	}
}
