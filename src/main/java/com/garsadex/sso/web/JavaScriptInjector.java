package com.garsadex.sso.web;

import android.content.res.AssetManager;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.ssl.vpn.common.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class JavaScriptInjector {

    private static final String JS_ASSET_FILE_NAME = "garsadex_sso_injected.js";
    private static volatile String cachedScript;

    public static String buildGetHierarchyCall(String token) {
        return String.format(Locale.getDefault(), "garsadexGetHTMLHierarchy('%s',true)", token);
    }

    public static String buildSetControlsCall(String rules, String token) {
        return String.format(Locale.getDefault(), "setSSOControls('%s');garsadexGetHTMLHierarchy('%s', false);", rules, token);
    }

    public static String buildClickCall(String domKey, int index, String value) {
        return String.format(Locale.getDefault(), "clickWithCodeId('%s', %d, '%s')", domKey, index, value);
    }

    public static String buildSetValueCall(String domKey, int index, String data) {
        return String.format(Locale.getDefault(), "setValuedWithCodeId('%s', %d, '%s')", domKey, index, data);
    }

    public static String buildCheckboxCall(String domKey, int index, boolean checked) {
        return String.format(Locale.getDefault(), "selectCheckbox('%s', %d, %s)", domKey, index, String.valueOf(checked));
    }

    private static String loadInjectedScript() {
        InputStream inputStream = null;
        try {
            AssetManager assetManager = HookedApplication.getInstance().getBaseContext().getAssets();
            inputStream = assetManager.open(JS_ASSET_FILE_NAME);
            return IoUtils.readStream(inputStream, "UTF-8");
        } catch (IOException e) {
            Log.error("InjectJavaScript", "loadJavaScript failed", e);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return null;
    }

    public static String buildObserveDomCall() {
        return "observerDom()";
    }

    public static String buildStopObserveCall() {
        return "stopObserverDom()";
    }

    public static String getInjectedScript() {
        if (cachedScript == null) {
            synchronized (JavaScriptInjector.class) {
                if (cachedScript == null) {
                    cachedScript = loadInjectedScript();
                }
            }
        }

        return cachedScript;
    }
}
