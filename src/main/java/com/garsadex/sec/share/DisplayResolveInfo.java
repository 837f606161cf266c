/*
 * Holds one row of the resolver list: the matched ResolveInfo, its label and extra text, the
 * intent to launch, and an icon that starts null until one of the icon load tasks fills it.
 */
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

	DisplayResolveInfo(ResolverActivity activity, ResolveInfo resolveInfo, CharSequence displayLabel,
			CharSequence extendedInfo, Intent resolveIntent) {
		this.activity = activity;
		this.resolveInfo = resolveInfo;
		this.displayLabel = displayLabel;
		this.extendedInfo = extendedInfo;
		this.resolveIntent = resolveIntent;
	}
}
