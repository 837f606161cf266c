package com.garsadex.config.signature;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.garsadex.bugreport.easyapp.logger.Log;

/**
 * Gives the signing certificates of installed packages, for callers that hand them on (the
 * SecureOperationProvider's "get_signatures" call, the package manager hook).
 */
public class PackageSignatureSource {

    private final Context context;

    public PackageSignatureSource(Context context) {
        this.context = context;
    }

    /**
     * Returns the package's signatures, or null when the package cannot be looked up.
     */
    public Signature[] getSignatures(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            Log.warn("PackageSignatureSource", "package not found: " + packageName);
            return null;
        }
    }
}
