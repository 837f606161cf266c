/*
 * Loads a missing icon for one resolver entry off the main thread, then tells the activity's
 * adapter that its data changed so the list redraws with the new icon.
 */
package com.garsadex.sec.share;

import android.os.AsyncTask;

class AdapterRefreshTask extends AsyncTask<DisplayResolveInfo, Void, DisplayResolveInfo>{
	final ResolverActivity activity;
	
	AdapterRefreshTask(ResolverActivity activity) {
		this.activity = activity;
	}

	@Override
	protected DisplayResolveInfo doInBackground(DisplayResolveInfo... params) {
		DisplayResolveInfo info = params[0];
        // An icon that is already set is kept, so running the task again loads nothing.
        if (info.icon == null) {
        	info.icon = activity.loadIconForResolveInfo(info.resolveInfo);
        }
        return info;
	}
	
	@Override
	protected void onPostExecute(DisplayResolveInfo info) {
		onIconLoaded(info);
	}
	
	protected void onIconLoaded(DisplayResolveInfo info) {
		activity.adapter.notifyDataSetChanged();
	}
}
