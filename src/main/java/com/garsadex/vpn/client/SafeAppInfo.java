package com.garsadex.vpn.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * What aWork knows of this secure app: the version code it offers for it.
 */
public class SafeAppInfo {

    /** bundle key of the version code aWork offers */
    public static final String KEY_VERSION_CODE = "version_code";

    private final long versionCode;

    public SafeAppInfo(long versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * @return the info in bundle, or null when aWork gave none
     */
    public static SafeAppInfo fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        return new SafeAppInfo(bundle.getLong(KEY_VERSION_CODE, 0));
    }

    public long getVersionCode() {
        return versionCode;
    }

    /**
     * Whether aWork offers a newer version than the one installed.
     */
    public boolean needsUpdate(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return versionCode > info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
