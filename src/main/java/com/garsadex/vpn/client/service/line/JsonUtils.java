/*
 * Reads single string or object fields from JSON text or from a parsed JSONObject, and turns every
 * missing input, absent key or parse error into a fallback value instead of an exception. The
 * methods that take text parse it once and then delegate to the JSONObject overloads, so both
 * layers give the same fallbacks. Errors are only logged.
 */
package com.garsadex.vpn.client.service.line;

import android.text.TextUtils;

import com.garsadex.vpn.client.service.log.SafeLog;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 解析JSON操作的工具类
 *
 */
public class JsonUtils {
    /**
     * @param jsonStr      json字符串
     * @param key          json中的key
     * @param defaultValue 默认值
     * @return 默认值包含2种情况：value里面没有该字段、解析异常
     */
    public static String getStringFromJson(String jsonStr, String key, String defaultValue) {
        // A null key is rejected here, while an empty key is passed on to getString, which returns
        // the default for it.
        if (TextUtils.isEmpty(jsonStr) || key == null) {
            return defaultValue;
        }
        
        String result = defaultValue;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A JSONException from parsing lands in this catch, so result keeps the default.
            result = getString(jsonObject, key, defaultValue);
        } catch (JSONException e) {
            SafeLog.info("JsonUtils", "Error,", e);
        }
        
        return result;
    }
    
    /**
     * @param jsonObject     JSONObject
     * @param key          json中的key
     * @param defaultValue 默认值
     * @return 字段的值，没有该字段或解析异常时返回默认值
     */
    public static String getString(JSONObject jsonObject, String key, String defaultValue) {
        if (jsonObject == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        
        String result = defaultValue;
        try {
            // getString throws for an absent key, and org.json turns non-string values such as
            // numbers into their text form instead of failing.
            result = jsonObject.getString(key);
        } catch (JSONException e) {
            SafeLog.info("JsonUtils", "Error,", e);
        }
        
        return result;
    }
    
    
    /**
     * @param jsonStr      json字符串
     * @param key          json中的key
     *
     * @return JSONObject
     */
    public static JSONObject getJsonObjectFromJson(String jsonStr, String key) {
        if (TextUtils.isEmpty(jsonStr) || key == null) {
            return null;
        }
        
        JSONObject result = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            result = getJsonObject(jsonObject, key);
        } catch (JSONException e) {
            SafeLog.info("JsonUtils", "Error,", e);
        }
        
        return result;
    }

    /**
     * @param jsonObject     JSONObject
     * @param key          json中的key
     *
     * @return JSONObject
     */
    public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
        if (jsonObject == null || TextUtils.isEmpty(key)) {
            return null;
        }
        
        JSONObject result = null;
        try {
            // getJSONObject throws when the key is absent or its value is not an object, so
            // callers get null in both cases.
            result = jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            SafeLog.info("JsonUtils", "Error,", e);
        }
        
        return result;
    }
}
