/*
 * Reads two client display flags from the "clientSettings" object of the global configuration,
 * each defaulting to false; null comes back only for empty or malformed input.
 */
package com.garsadex.sec.emmconf;

import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EmmGlobalConfInfo {
    public boolean logOffIcon = false;
    public boolean personalDesktopShortcutEnabled = false;

    public static EmmGlobalConfInfo parse(String clientSettingsJson) {
        EmmGlobalConfInfo emmGlobalConf = new EmmGlobalConfInfo();

        if (!isValidData(clientSettingsJson)) {
            Log.warn("[emmconf]EmmGlobalConfInfo", "invalid global conf data:" + clientSettingsJson);
            return null;
        }

        try {
            JSONObject jobj = new JSONObject(clientSettingsJson);
            JSONObject clientsSettingJson = jobj.optJSONObject("clientSettings");
            // A missing clientSettings object is logged but not fatal: the caller still gets an
            // instance with both flags false.
            if (clientsSettingJson == null) {
                Log.warn("[emmconf]EmmGlobalConfInfo", "parse EmmGobalConfInfo failed, KEY_LABEL_CLIENT_SETTINGS not exist");
            } else {
                // optInt returns 0 for a missing key, so an absent flag reads as false and any
                // nonzero value reads as true.
                emmGlobalConf.logOffIcon = clientsSettingJson.optInt("logOffIcon") != 0;
                emmGlobalConf.personalDesktopShortcutEnabled = clientsSettingJson.optInt("enablePersonalDesktopShortcut") != 0;
            }
        } catch (JSONException e) {
            Log.error("[emmconf]EmmGlobalConfInfo", "parse failed, json is not right json format, json: " + clientSettingsJson, e);
            return null;
        }

        return emmGlobalConf;
    }

    public static boolean isValidData(String data) {
        return !TextUtils.isEmpty(data);
    }
}
