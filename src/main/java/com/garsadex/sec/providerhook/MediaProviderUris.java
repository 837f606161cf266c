/*
 * Redirect targets for the four external media and thumbnail collections, all under the
 * com.garsadex.emm.providers.media authority; ContentProviderHook lists them in targetUris in the
 * same order as their MediaStore sources.
 */
package com.garsadex.sec.providerhook;

import android.net.Uri;
import android.os.Environment;

/**
 * 媒体服务转向URI
 * @see android.provider.MediaStore
 */
public class MediaProviderUris {
    /**
     * Paths mirror the MediaStore external collection paths, so rewriting only the prefix carries
     * a trailing id such as /42 over unchanged.
     */
    public static final Uri IMAGES_URI = Uri.parse(String.format("content://%s/external/images/media", "com.garsadex.emm.providers.media"));
    public static final Uri IMAGE_THUMBNAILS_URI = Uri.parse(String.format("content://%s/external/images/thumbnails", "com.garsadex.emm.providers.media"));
    public static final Uri VIDEO_URI = Uri.parse(String.format("content://%s/external/video/media", "com.garsadex.emm.providers.media"));
    public static final Uri VIDEO_THUMBNAILS_URI = Uri.parse(String.format("content://%s/external/video/thumbnails","com.garsadex.emm.providers.media"));
    public static final String DCIM_DIRECTORY = Environment.DIRECTORY_DCIM;
    public static final Uri VERSION_URI = Uri.parse("content://com.garsadex.emm.providers.media/garsadex/version");
}
