/*
 * Pairs the platform downloads authority URI with the redirected one that ContentProviderHook's
 * tables use as the rewrite target.
 */
package com.garsadex.sec.providerhook;

import android.net.Uri;

/**
 * 下载转向URI
 */
public final class DownloadProviderUris {
    /**
     * 原始下载URI
     */
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads");

    /**
     * 转后下载URI
     */
    public static final Uri GARSADEX_DOWNLOADS_URI = Uri.parse("content://garsadex_downloads");
    public static final Uri GARSADEX_DOWNLOADS_VERSION_URI = Uri.parse("content://garsadex_downloads/version");
}
