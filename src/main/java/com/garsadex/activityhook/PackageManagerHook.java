package com.garsadex.activityhook;

import android.content.Context;

import com.garsadex.config.signature.PackageSignatureSource;

/**
 * Holds what the package manager hook answers with: the app context and the source of package
 * signatures that HookedApplication sets up.
 */
public class PackageManagerHook
{
    private static final PackageManagerHook instance = new PackageManagerHook();
    private static Context context;

    private PackageSignatureSource signatureSource;

    public static PackageManagerHook getInstance()
    {
        return instance;
    }

    public static void setContext(Context ctx)
    {
        context = ctx;
    }

    public void setSignatureSource(PackageSignatureSource source)
    {
        this.signatureSource = source;
    }
}
