package com.garsadex.sec.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.garsadex.sec.intentcheck.ProviderSafeMode;
import com.garsadex.sec.intentcheck.SafeComponentResolver;

import java.util.HashSet;
import java.util.Set;

/**
 * The share restriction policy: which apps an intent leaving this app may reach.
 * accessFlag is the policy's share mode: 0 puts no restriction; bit 1 lets shared data reach only
 * this app and the apps in the white list; bit 2 forbids sharing files on external storage.
 */
public class ShareChecker {
    static final int FLAG_WHITE_LIST_ONLY = 1;
    static final int FLAG_NO_EXTERNAL_SDCARD = 2;

    private final String packageName;
    private int accessFlag;
    private Set<String> whiteList = new HashSet<>();

    public ShareChecker(Context context, int accessFlag, Set<String> whiteList) {
        this.packageName = context.getPackageName();
        updatePolicy(accessFlag, whiteList);
    }

    public synchronized void updatePolicy(int accessFlag, Set<String> whiteList) {
        this.accessFlag = accessFlag;
        this.whiteList = whiteList != null ? new HashSet<>(whiteList) : new HashSet<String>();
    }

    /**
     * Intents that can carry data out of the app: sending, viewing, editing, choosing.
     */
    public boolean isShareIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)
                || Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)
                || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_CHOOSER.equals(action);
    }

    /**
     * A share intent under a restricting policy that is not addressed to this app itself.
     */
    public synchronized boolean shouldIntercept(Intent intent) {
        if (accessFlag == 0 || !isShareIntent(intent)) {
            return false;
        }
        ComponentName component = intent.getComponent();
        return component == null || !packageName.equals(component.getPackageName());
    }

    /**
     * Whether the intent's data belongs to one of the client's safe components.
     */
    public boolean isClientDefault(Intent intent) {
        return SafeComponentResolver.resolve(intent) != ProviderSafeMode.NONE;
    }

    public synchronized boolean isPackageAllowed(String targetPackage, boolean isClientDefault) {
        if ((accessFlag & FLAG_WHITE_LIST_ONLY) == 0 || packageName.equals(targetPackage)
                || whiteList.contains(targetPackage)) {
            return true;
        }
        return isClientDefault && ("com.garsadex.emm.media".equals(targetPackage)
                || "com.garsadex.providers.downloads".equals(targetPackage));
    }

    /**
     * Whether an address (a package name, or a URL whose host is listed) may receive shared data.
     */
    public synchronized boolean isAllowed(String target) {
        if ((accessFlag & FLAG_WHITE_LIST_ONLY) == 0 || target == null || whiteList.contains(target)) {
            return true;
        }
        String host = Uri.parse(target).getHost();
        return host != null && whiteList.contains(host);
    }

    public synchronized boolean isExternalSdcardDisallowed(Intent intent) {
        if ((accessFlag & FLAG_NO_EXTERNAL_SDCARD) == 0) {
            return false;
        }
        Uri uri = intent.getData() != null ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        return uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().startsWith(Environment.getExternalStorageDirectory().getPath());
    }
}
