package com.garsadex.sec.share;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

final class DisplayResolveInfo {
	Drawable icon;
	ResolveInfo resolveInfo;
	CharSequence displayLabel;
	CharSequence extendedInfo;
	Intent resolveIntent;

	final ResolverActivity activity;

	DisplayResolveInfo(ResolverActivity activity, ResolveInfo pri, CharSequence pLabel,
			CharSequence pInfo, Intent pOrigIntent) {
		this.activity = activity;
		resolveInfo = pri;
		displayLabel = pLabel;
		extendedInfo = pInfo;
		resolveIntent = pOrigIntent;
	}
}
