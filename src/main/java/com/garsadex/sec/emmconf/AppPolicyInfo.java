/*
 * Parses one per-app policy JSON object into flat public fields for screenshots, clipboard
 * isolation, share isolation with a package whitelist, domain file isolation and watermarking.
 * parse returns either a fully filled instance or null. Empty input, or any missing required
 * section or integer field, logs a warning and yields null, so callers never receive a half-filled
 * object.
 */
package com.garsadex.sec.emmconf;

import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPolicyInfo {

	public boolean screenShotEnabled;
	
	public boolean clipboardIsolationEnabled;
	public int clipboardMode;
	public int allowCopySize;
	
	public boolean shareIsolationEnabled;
	public int shareMode;
    /**
     * Filled only from shareIsolation.whiteList.android and stays empty when either level is
     * absent; a repeated entry is kept once because this is a set.
     */
    public Set whiteList = new HashSet();
	
	public boolean domainFileEnabled;
	public boolean waterMarkEnabled;
	/**
	 * The exact input string, kept alongside the parsed fields.
	 */
	public String rawJson;

	public static AppPolicyInfo parse(String appPolicyJson) {
		if (!isValidData(appPolicyJson)) {
			Log.warn("[emmconf]AppPolicyInfo", "invalid emmpolicy data:"
                    + appPolicyJson);
			return null;
		}

        AppPolicyInfo appPolicy = new AppPolicyInfo();
		appPolicy.rawJson = appPolicyJson;
		try {
			JSONObject appPolicyObj = new JSONObject(appPolicyJson);
			
			JSONObject screenShot = appPolicyObj.getJSONObject("screenShot");
			// Any nonzero "enable" counts as on, so 1 and 2 both give true; the other flags below
			// follow the same rule.
			appPolicy.screenShotEnabled = (screenShot.getInt("enable") != 0);
			
			JSONObject clipboardIsolationObj = appPolicyObj.getJSONObject("clipboardIsolation");
			appPolicy.clipboardIsolationEnabled = (clipboardIsolationObj.getInt("enable") != 0);
			appPolicy.clipboardMode = clipboardIsolationObj.getInt("mode");
			appPolicy.allowCopySize = clipboardIsolationObj.getInt("allowCopySize");
			
			JSONObject shareIsolationObj = appPolicyObj.getJSONObject("shareIsolation");
			appPolicy.shareIsolationEnabled = (shareIsolationObj.getInt("enable") != 0);
			appPolicy.shareMode = shareIsolationObj.getInt("mode");
			
			// optJSONObject and optJSONArray make the whitelist optional, unlike the sections read
			// with getJSONObject, which throw when absent and abort the whole parse.
			JSONObject whiteListObj = shareIsolationObj.optJSONObject("whiteList");
			if (whiteListObj != null) {
				JSONArray androidArray = whiteListObj.optJSONArray("android");
				if (androidArray != null) {
					for (int i = 0; i < androidArray.length(); i++) {
						String whiteListApp = androidArray.getString(i);
						appPolicy.whiteList.add(whiteListApp);
					}	
				}
			}
			
			// The file isolation flag sits one level deeper, under
			// fileIsolation.settings.domainFile.
			JSONObject fileIsolationObj = appPolicyObj.getJSONObject("fileIsolation");
			JSONObject fileIsolationSettingsObj = fileIsolationObj.getJSONObject("settings");
			appPolicy.domainFileEnabled = (fileIsolationSettingsObj.getInt("domainFile") != 0);
			
			JSONObject waterMarkObj = appPolicyObj.getJSONObject("waterMark");
			appPolicy.waterMarkEnabled = (waterMarkObj.getInt("enable") != 0);
			return appPolicy;
		} catch (JSONException e) {
			Log.warn("[emmconf]AppPolicyInfo", "parse app policy failed! data:" + appPolicyJson, e);
			return null;
		}
	}
	
	public static boolean isValidData(String data) {
		return !TextUtils.isEmpty(data);
	}
	
}
