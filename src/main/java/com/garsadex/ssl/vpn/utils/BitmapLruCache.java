/*
 * LruCache that measures each Bitmap in kilobytes, matching the kilobyte capacity that BitmapCache
 * computes from the heap.
 */
package com.garsadex.ssl.vpn.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

class BitmapLruCache extends LruCache {
	final BitmapCache owner;
	
	BitmapLruCache(BitmapCache owner, int maxSize) {
		super(maxSize);
		this.owner = owner;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected int sizeOf(Object key, Object value) {
		// Keys and values are cast here, so only String keys and Bitmap values may be stored.
		return this.sizeOfBitmap((String) key, (Bitmap) value);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected int sizeOfBitmap(String key, Bitmap value) {
		// From KitKat on, the allocated size is used, which can exceed the pixel data of a reused
		// bitmap; a 500-byte bitmap gives 0 and is counted as 1.
		int size = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? value
				.getAllocationByteCount() : value.getByteCount()) / 1024;
		// at least be 1k
		return size <= 0 ? 1 : size;
	}
	
}
