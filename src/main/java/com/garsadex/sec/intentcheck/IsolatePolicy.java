package com.garsadex.sec.intentcheck;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Isolation between secure apps: which secure apps' data is kept out of this app at an event.
 * The policy is read once from the settings file /sec-policy.properties, key
 * "isolate-pasteboard-in": the secure apps (comma separated) whose clipboard content is not
 * pasted here.
 */
public final class IsolatePolicy {
    private static final String TAG = "IsolatePolicy";

    private static final Set<String> pasteboardInIsolated = new HashSet<>();

    private IsolatePolicy() {
    }

    public static void init(Context context) {
        Properties settings = new Properties();
        try (InputStream in = IsolatePolicy.class.getResourceAsStream("/sec-policy.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (Exception e) {
            Log.warn(TAG, "load isolate policy failed", e);
        }
        synchronized (pasteboardInIsolated) {
            pasteboardInIsolated.clear();
            for (String app : settings.getProperty("isolate-pasteboard-in", "").split(",")) {
                if (!TextUtils.isEmpty(app.trim())) {
                    pasteboardInIsolated.add(app.trim());
                }
            }
        }
    }

    /**
     * Whether data from the secure app sourcePackage is kept out of this app at the event.
     */
    public static boolean isIsolated(IsolateEvent event, String sourcePackage) {
        synchronized (pasteboardInIsolated) {
            return event == IsolateEvent.ISOLATE_EVENT_PASTEBOARD_IN && sourcePackage != null
                    && pasteboardInIsolated.contains(sourcePackage);
        }
    }
}
