/*
 * Decides the file policy for a content Uri by mapping provider authorities to the policy of the
 * app that declares them. A policy is built from two application metadata flags, and each flag is
 * on only when its value is the string "1". getPolicyForUri first checks an authority cache. On a
 * miss it rebuilds a map from every installed package, falls back to finding the hosting package
 * through ProviderHelper, then swaps the rebuilt map in as the new cache.
 */
package com.garsadex.sec.providerhook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ContentProvider 策略管理器
 */
public class SecureProviderManager {

    /**
     * Eagerly created singleton, so all callers share one cache and one context. withContext must
     * run before getPolicyForUri, because buildAuthorityPolicyMap dereferences the context.
     */
    private static SecureProviderManager instance;
    /**
     * Map from authority string to ProviderPolicy; it is replaced as a whole rather than updated
     * entry by entry.
     */
    private Map providerCache;
    private Context context;

    static {
        instance = new SecureProviderManager();
    }

    private SecureProviderManager() {
        providerCache = new HashMap();
        context = null;
    }

    public static SecureProviderManager getInstance() {
        return instance;
    }

    public SecureProviderManager withContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * 获取应用的文件策略
     *
     * @param context 上下文对象
     * @return 策略map表
     */
    public static Map buildAuthorityPolicyMap(Context context) {
        // The loop relies on each returned PackageInfo carrying its providers and its
        // applicationInfo metadata.
        List packages = context.getPackageManager().getInstalledPackages(136);

        Map policyMap = new HashMap();
        int packageCount = packages.size();
        for (int packageIndex = 0; packageIndex < packageCount; packageIndex++) {
            ProviderInfo[] providers = ((PackageInfo) packages.get(packageIndex)).providers;
            if (providers == null || providers.length == 0) {
                continue;
            }

            // One policy per package, shared by all its providers; it is null when the package has
            // no metadata, so the map can hold null values.
            ProviderPolicy pp = SecureProviderManager.readPolicy(((PackageInfo)packages.get(packageIndex)).applicationInfo);
            int providerCount = providers.length;
            for (int providerIndex = 0; providerIndex < providerCount; providerIndex++) {
                ProviderInfo providerInfo = providers[providerIndex];
                policyMap.put(providerInfo.authority, pp);

                // Multi-authority providers are also registered per part: a;b stores entries for
                // a;b, a and b, skipping the empty part in a;;b.
                if (providerInfo.authority != null && providerInfo.authority.contains(";")) {
                    String[] authorities = providerInfo.authority.split(";");
                    int authorityCount = authorities.length;
                    for (int authorityIndex = 0; authorityIndex < authorityCount; authorityIndex++) {
                        String authority = authorities[authorityIndex];
                        if (authority != null && authority.length() > 0) {
                            policyMap.put(authority, pp);
                        }
                    }
                }
            }
        }
        return policyMap;
    }

    public static ProviderPolicy getPolicyForPackage(Context context, String packageName) {
        ApplicationInfo ai = null;
        if ((context == null) || (TextUtils.isEmpty(packageName))) {
            return null;
        }

        try {
            ai = context.getPackageManager().getApplicationInfo(
                    packageName,
                    128
            );
        } catch (PackageManager.NameNotFoundException nnfEx) {
            Log.error("SecureProviderManager", "get application info failed", nnfEx);
            return null;
        }
        return SecureProviderManager.readPolicy(ai);
    }

    public static ProviderPolicy readPolicy(ApplicationInfo ai) {
        // No metadata gives no policy at all, while metadata that lacks both keys gives a policy
        // with both flags false.
        if ((ai == null) || (ai.metaData == null)) {
            return null;
        }

        String fileCryptoEnable = ai.metaData.getString("com.garsadex.easyapp.file_crypto_enable");
        String fileSeparateEnable = ai.metaData.getString("com.garsadex.easyapp.file_separate_enable");

        ProviderPolicy pp = new ProviderPolicy();
        pp.fileCryptoEnabled = TextUtils.equals(fileCryptoEnable, "1");
        pp.fileSeparateEnabled = TextUtils.equals(fileSeparateEnable, "1");
        return pp;
    }

    public ProviderPolicy getPolicyForUri(Uri uri) {
        String authority = uri.getAuthority();

        Map oldCache;
        synchronized (this) {
            ProviderPolicy policy = (ProviderPolicy) this.providerCache.get(authority);
            // A cached null, as for a package without metadata, counts as a miss and triggers a
            // full rebuild.
            if (policy != null) {
                return policy;
            }
        }

        // The map is built outside the lock, so concurrent misses may each rebuild it, and the
        // last swap wins.
        oldCache = buildAuthorityPolicyMap(this.context);
        ProviderPolicy policy = (ProviderPolicy) oldCache.get(authority);

        // Authorities not found among installed packages are resolved through the system; only a
        // non-null result is added to the new map.
        if (policy == null) {
            String packageName = ProviderHelper.getPackageFromUri(uri);
            policy = getPolicyForPackage(this.context, packageName);
            if (policy != null) {
                oldCache.put(authority, policy);
            }
        }

        synchronized (this) {
            // The fresh map replaces the old cache, which drops entries for apps no longer
            // installed.
            this.providerCache = oldCache;
        }

        return policy;
    }
}
