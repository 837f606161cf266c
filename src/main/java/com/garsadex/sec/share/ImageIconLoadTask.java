/*
 * Like the adapter refresh task, loads a missing icon for one entry in the background, but then
 * sets it on one given ImageView instead of redrawing the whole list.
 */
package com.garsadex.sec.share;

import android.os.AsyncTask;
import android.widget.ImageView;

class ImageIconLoadTask extends AsyncTask<DisplayResolveInfo, Void, DisplayResolveInfo>{
	final ResolverActivity activity;
	final ImageView imageView;
	public ImageIconLoadTask(ResolverActivity activity, ImageView imageView) {
		this.activity = activity;
		this.imageView = imageView;
	}

	@Override
	protected DisplayResolveInfo doInBackground(DisplayResolveInfo... params) {
		DisplayResolveInfo info = params[0];
        if (info.icon == null) {
        	info.icon = activity.loadIconForResolveInfo(info.resolveInfo);
        }
        return info;
	}
	
	@Override
	protected void onPostExecute(DisplayResolveInfo info) {
		applyIcon(info);
	}
	
	/**
	 * Runs on the main thread, since it is called from onPostExecute, so touching the view here is
	 * allowed.
	 */
	protected void applyIcon(DisplayResolveInfo info) {
		imageView.setImageDrawable(info.icon);
	}
}
