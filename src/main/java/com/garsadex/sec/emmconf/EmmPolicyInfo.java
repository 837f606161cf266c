/*
 * Parses the EMM policy into one default app policy plus a map from package name to a special
 * policy, and answers which policy applies to a package. Lookups fall back to the default whenever
 * no special entry matches. parse requires appPolicy.rule.default to parse as a full
 * AppPolicyInfo. The special list is optional, and a failure inside it is only logged, while the
 * default and any entries already added are still returned.
 */
package com.garsadex.sec.emmconf;

import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmmPolicyInfo {
    private static final String LOG_TAG = "[emmconf]EmmPolicyInfo";

    /**
     * Never null on an instance returned by parse, because parse returns null when the default
     * fails.
     */
    private AppPolicyInfo defaultAppPolicy;

    /**
     * Keys are package name strings and values are AppPolicyInfo; several packages can share the
     * same value object.
     */
    private Map specialAppPolicies = new HashMap();

    public EmmPolicyInfo() {
    }

    public AppPolicyInfo getCurrentAppPolicy() {
        // Takes the package name from the HookedApplication instance, so that instance must
        // already exist.
        String packageName = HookedApplication.getInstance().getApplicationInfo().packageName;
        return getAppPolicy(packageName);
    }

    public AppPolicyInfo getAppPolicy(String packageName) {
        // An empty or null name skips the map and gets the default.
        if (TextUtils.isEmpty(packageName))
            return defaultAppPolicy;

        AppPolicyInfo specialPolicy = (AppPolicyInfo) specialAppPolicies.get(packageName);
        if (specialPolicy != null)
            return specialPolicy;

        return defaultAppPolicy;
    }

    public static EmmPolicyInfo parse(String emmPolicyJson) {
        EmmPolicyInfo emmPolicy = new EmmPolicyInfo();

        if (!isValidData(emmPolicyJson)) {
            Log.warn(LOG_TAG, "invalid emmpolicy data:" + emmPolicyJson);
            return null;
        }

        try {
            JSONObject appPolicyObj = new JSONObject(emmPolicyJson);
            JSONObject appPolicyTmpObj = appPolicyObj.getJSONObject("appPolicy");
            JSONObject ruleObj = appPolicyTmpObj.getJSONObject("rule");

            JSONObject defaultObj = ruleObj.getJSONObject("default");
            // AppPolicyInfo.parse returns null instead of throwing, so this null check, not the
            // catch, covers a bad default.
            AppPolicyInfo defaultAppPolicy = AppPolicyInfo.parse(defaultObj.toString());
            if (defaultAppPolicy == null) {
                Log.warn(LOG_TAG, "parse default app policy failed, appPolicyObj: " + appPolicyTmpObj.toString());
                return null;
            }
            emmPolicy.defaultAppPolicy = defaultAppPolicy;

            // optJSONArray makes "special" optional; without it every package gets the default.
            JSONArray specialPolicyArr = ruleObj.optJSONArray("special");
            if (specialPolicyArr != null) {
                if (!buildAppPolicyMap(emmPolicy, specialPolicyArr)) {
                    Log.warn(LOG_TAG, "parse emm policy failed!,reason: buildAppPolicyMap failed data: " + emmPolicyJson);
                }
            }
        } catch (JSONException e) {
            Log.warn(LOG_TAG, "parse emm policy failed! data:" + emmPolicyJson, e);
            return null;
        }
        return emmPolicy;
    }

    /**
     * Processes the rules in array order. Each rule has an "apps" array and one "appPolicy"
     * object, parsed once and shared by all packages it lists. Processing stops at the first rule
     * that fails, leaving earlier rules' entries in the map. A package listed in more than one
     * rule maps to the last rule's policy, because put replaces the earlier value; for example,
     * package "p" in rules 0 and 2 gets rule 2's policy.
     */
    private static boolean buildAppPolicyMap(EmmPolicyInfo emmPolicyInfo, JSONArray specialPolicyArr) {
        if (emmPolicyInfo == null) {
            Log.warn(LOG_TAG, "buildAppPolicyMap failed, emmPolicyInfo is null");
            return false;
        }

        if (specialPolicyArr == null) {
            Log.warn(LOG_TAG, "buildAppPolicyMap failed, specailPolicyJson is empty");
            return false;
        }

        try {
            for (int i = 0; i < specialPolicyArr.length(); i++) {
                JSONObject tmpObj = specialPolicyArr.getJSONObject(i);

                JSONArray appsArray = tmpObj.getJSONArray("apps");
                String appPolicyStr = tmpObj.getJSONObject("appPolicy").toString();
                AppPolicyInfo appPolicy = AppPolicyInfo.parse(appPolicyStr);
                if (appPolicy == null) {
                    Log.warn(LOG_TAG, "parse default app policy failed, appPolicyObj: " + appPolicyStr);
                    return false;
                }
                for (int j = 0; j < appsArray.length(); j++) {
                    emmPolicyInfo.specialAppPolicies.put(appsArray.getString(j), appPolicy);
                }
            }
        } catch (JSONException e) {
            Log.warn(LOG_TAG, "buildAppPolicyMap failed!,reason: parse specailPolicyArray failed,data:" + specialPolicyArr, e);
            return false;
        }
        return true;

    }

    public static boolean isValidData(String data) {
        return !TextUtils.isEmpty(data);
    }
}
