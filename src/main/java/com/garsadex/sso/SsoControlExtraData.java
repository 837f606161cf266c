/*
 * Holds the web-side data attached to a control: the host web view's id and coded id, the page
 * URL, the control type, an initial coded id and a click event type. Instances are built directly
 * or parsed by fromJson, and are written back with toJson. SsoControl reads controlType "webview"
 * from this data to treat a control as a web control.
 */
package com.garsadex.sso;

import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso.web.WebUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoControlExtraData {

    public String webViewId;
    public String webViewCodedId;
    public String url;
    public String controlType;
    public String initCodeId;
    public String clickEventType;

    public SsoControlExtraData() {
    }

    /**
     * This constructor sets clickEventType to "", while the no-argument constructor leaves every
     * field null.
     */
    public SsoControlExtraData(String webViewId, String webViewCodedId, String url,
            String initCodedId,
            String controlType) {
        this.webViewId = webViewId;
        this.webViewCodedId = webViewCodedId;
        this.url = url;
        this.initCodeId = initCodedId;
        this.controlType = controlType;
        this.clickEventType = "";
    }

    public SsoControlExtraData(String webViewId,
            String webViewCodedId,
            String url,
            String initCodedId,
            String controlType,
            String eventType) {
        this(webViewId, webViewCodedId, url, initCodedId, controlType);
        this.clickEventType = eventType;
    }

    /**
     * Empty input returns null. Malformed JSON still returns an object, but with every field null,
     * because the parse fails before any field is set. A key missing from valid JSON becomes ""
     * through the default passed to optStringOr.
     */
    public static SsoControlExtraData fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            Log.error(LOG_TAG, "json data is empty!!");
            return null;
        }

        SsoControlExtraData extraData = new SsoControlExtraData();

        try {
            JSONObject obj = new JSONObject(json);
            extraData.webViewId = WebUtils.optStringOr(obj, KEY_WEB_VIEW_ID, "");
            extraData.webViewCodedId = WebUtils.optStringOr(obj, KEY_WEB_VIEW_CODED_ID, "");
            extraData.url = WebUtils.optStringOr(obj, KEY_URL, "");
            extraData.controlType = WebUtils.optStringOr(obj, KEY_CONTROL_TYPE, "");
            extraData.initCodeId = WebUtils.optStringOr(obj, KEY_INIT_CODE_ID, "");
            extraData.clickEventType = WebUtils.optStringOr(obj, KEY_CLICK_EVENT_TYPE, "");
        } catch (JSONException err) {
            Log.error(LOG_TAG, "parse SSOControlExtraData failed!", err);
        }

        return extraData;
    }

    /**
     * Empty webViewId, webViewCodedId and clickEventType are left out, and url is written only
     * when reportUrl is true. initCodeId and controlType are always put, though org.json drops a
     * key whose value is null.
     */
    public JSONObject toJson(boolean reportUrl) {

        JSONObject result = new JSONObject();

        try {
            if (!TextUtils.isEmpty(this.webViewId)) {
                result.put(KEY_WEB_VIEW_ID, this.webViewId);
            }

            if (!TextUtils.isEmpty(this.webViewCodedId)) {
                result.put(KEY_WEB_VIEW_CODED_ID, this.webViewCodedId);
            }

            result.put(KEY_INIT_CODE_ID, this.initCodeId);
            result.put(KEY_CONTROL_TYPE, this.controlType);
            if (reportUrl) {
                result.put(KEY_URL, this.url);
            }

            if (!TextUtils.isEmpty(this.clickEventType)) {
                result.put(KEY_CLICK_EVENT_TYPE, this.clickEventType);
            }
        } catch (Exception e) {
            Log.error(LOG_TAG, "toJson failed!", e);
        }

        return result;
    }

    @Override
    public String toString() {
        String result = String.format(
                Locale.getDefault(),
                "{webViewId:%s,webViewCodedId:%s,controlType:%s,initCodeId:%s,url:%s,clickEventType:%s}",
                this.webViewId, this.webViewCodedId, this.controlType, this.initCodeId, this.url,
                this.clickEventType);
        return "extra:" + result;
    }

    private static final String LOG_TAG = "SSO-SSOControlExtraData";

    // json解析的key
    private static final String KEY_WEB_VIEW_ID = "webViewId";
    private static final String KEY_WEB_VIEW_CODED_ID = "webViewCodedId";
    private static final String KEY_URL = "url";
    private static final String KEY_CONTROL_TYPE = "controlType";
    private static final String KEY_INIT_CODE_ID = "initCodeId";
    private static final String KEY_CLICK_EVENT_TYPE = "clickEventType"; // 点击事件类型
}
