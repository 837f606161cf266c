package com.garsadex.ssl.vpn.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.garsadex.bugreport.easyapp.logger.Log;

/**
 * Bitmap cache backed by an LruCache sized in kilobytes.
 */
public class BitmapCache {

	private final LruCache	cache;

	/**
	 * 
	 * @param percent
	 *            share of the maximum heap used for the cache, between 0.01 and 0.8
	 */
	public BitmapCache(float percent) {
		if (percent < 0.01f || percent > 0.8f) {
			throw new IllegalArgumentException("percent must be between 0.01 and 0.8");
		}
		final int maxSize = Math.round((Runtime.getRuntime().maxMemory() * percent) / 1024);
		Log.info("BitmapCache", "maxMemory=%dk, percent=%f, cacheSize=%dk", Runtime.getRuntime()
		        .maxMemory() / 1024, percent, maxSize);
		this.cache = new BitmapLruCache(this, maxSize);
	}

	public void putBitmap(String key, Bitmap bitmap) {
		this.cache.put(key, bitmap);
	}

	public Bitmap getBitmap(String key) {
		return (Bitmap) this.cache.get(key);
	}

	public void release() {
		Log.debug("BitmapCache", "clear bitmap cache");
		this.cache.evictAll();
	}
}
