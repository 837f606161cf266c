package com.garsadex.config;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.Printer;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Loads the SDK's settings once from the settings file /garsadex-config.properties shipped with
 * the main code: the install details (injected, install type, original Application class, app
 * type, inject time), the user activity the auth activity hands over to, and the {@link SafeConfig}
 * values.
 */
public class SafeConfigManager {

    private static final String TAG = "SafeConfigManager";
    private static final String SETTINGS_FILE = "/garsadex-config.properties";
    /** The SDK's authentication activity that HookedActivity hands the launch to. */
    private static final String AUTH_ACTIVITY = "com.garsadex.activity.EasyappUtil";

    private final SafeConfig config = new SafeConfig();
    private boolean initialized = false;
    private String packageName;
    private boolean injected;
    private int installType;
    private String originalApplicationName;
    private boolean thirdPartyApp;
    private int appType;
    private String targetActivity;
    private String injectTime;

    SafeConfigManager() {
    }

    public static SafeConfigManager getInstance() {
        return SafeConfigManagerHolder.instance;
    }

    public synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        packageName = context.getPackageName();
        Properties settings = new Properties();
        try (InputStream in = SafeConfigManager.class.getResourceAsStream(SETTINGS_FILE)) {
            if (in != null) {
                settings.load(in);
            } else {
                Log.warn(TAG, "settings file missing: " + SETTINGS_FILE);
            }
        } catch (Exception e) {
            Log.warn(TAG, "load settings failed", e);
        }
        injected = Boolean.parseBoolean(settings.getProperty("injected", "false"));
        installType = Integer.parseInt(settings.getProperty("installType", "0").trim());
        originalApplicationName = settings.getProperty("originalApplication", "").trim();
        thirdPartyApp = Boolean.parseBoolean(settings.getProperty("thirdPartyApp", "false"));
        appType = Integer.parseInt(settings.getProperty("appType", "0").trim());
        targetActivity = settings.getProperty("targetActivity", "").trim();
        injectTime = settings.getProperty("injectTime");
        for (Field field : SafeConfig.class.getFields()) {
            String value = settings.getProperty(field.getName());
            if (value != null) {
                setField(field, value.trim());
            }
        }
        initialized = true;
    }

    private void setField(Field field, String value) {
        try {
            Class<?> type = field.getType();
            if (type == boolean.class) {
                field.setBoolean(config, Boolean.parseBoolean(value));
            } else if (type == int.class) {
                field.setInt(config, Integer.parseInt(value));
            } else if (type == String.class) {
                field.set(config, value);
            } else if (type == Set.class) {
                Set<String> set = new HashSet<String>();
                for (String item : value.split(",")) {
                    if (!TextUtils.isEmpty(item.trim())) {
                        set.add(item.trim());
                    }
                }
                field.set(config, set);
            }
        } catch (Exception e) {
            Log.warn(TAG, "bad setting " + field.getName() + "=" + value, e);
        }
    }

    public SafeConfig getConfig() {
        return config;
    }

    public boolean isInjected() {
        return injected;
    }

    public int getInstallType() {
        return installType;
    }

    public String getOriginalApplicationName() {
        return originalApplicationName;
    }

    public boolean isThirdPartyApp() {
        return thirdPartyApp;
    }

    public int getAppType() {
        return appType;
    }

    /**
     * The inject date (yyyy-MM-dd), or null when the settings give none.
     */
    public String getInjectTime() {
        return injectTime;
    }

    public ComponentName getAuthComponent() {
        return new ComponentName(packageName, AUTH_ACTIVITY);
    }

    /**
     * The user activity reached after authentication.
     */
    public ComponentName getTargetComponent() {
        return new ComponentName(packageName, targetActivity);
    }

    public void dump(Printer printer, String prefix) {
        printer.println(prefix + "injected=" + injected);
        printer.println(prefix + "installType=" + installType);
        printer.println(prefix + "originalApplication=" + originalApplicationName);
        printer.println(prefix + "thirdPartyApp=" + thirdPartyApp);
        printer.println(prefix + "appType=" + appType);
        printer.println(prefix + "targetActivity=" + targetActivity);
        printer.println(prefix + "injectTime=" + injectTime);
    }
}
