/*
 * Retrieves the raw SSO script for this app and turns it into SsoItem lists, with the user's
 * credentials filled in. fetchSsoInfo first tries the work configuration (flag bit 1, login type 1
 * only) and, if that fails, the VPN server (bit 2). The result maps app ids to encoded scripts.
 * Each script is decoded into a JSON array of control groups, and each group becomes an SsoItem of
 * SsoControls. A control's value has user, user-name or password tokens replaced according to its
 * value type. fetchRecord separately asks the server for the script recording address.
 */
package com.garsadex.sso;

import android.text.TextUtils;

import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.XmlToMapParser;
import com.garsadex.ssl.vpn.utils.network.HttpsPostClient;
import com.garsadex.ssl.vpn.utils.network.SSLHttpRequest;
import com.garsadex.sso.web.WebUtils;
import com.garsadex.vpn.client.service.util.codec.DataDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SsoFetcher {

    private final String baseUrl;
    /**
     * Bit 1 allows the work configuration as a source and bit 2 the network; for example, 3 tries
     * both, in that order.
     */
    private final int fetchFlags;
    private final String twfId;

    /**
     * Set by parseSsoInfo and read by the replace helpers, so a parse has to set it before any
     * token replacement; it persists across calls on the same instance.
     */
    private AuthInfo authInfo;

    /** placeholder replaced by the full user name */
    private static final String userToken = com.garsadex.codec.StringCodec.decode(true, new byte[] {
    });

    /** placeholder replaced by the user name without domain */
    private static final String userNameToken = com.garsadex.codec.StringCodec.decode(true, new byte[] {
    });

    /** placeholder replaced by the password */
    private static final String passwordToken = com.garsadex.codec.StringCodec.decode(true, new byte[] {
    });

    /**
     * construct SSO fetcher with default setting, include baseurl
     */
    public SsoFetcher() {
        // fetch from aWork (1) and from network (2)
        fetchFlags = 3;

        WorkConfig workConfig = WorkConfig.getInstance();
        // Only login type 1 supplies the VPN address and TWFID; otherwise both stay null, and
        // requests fall back to SSLHttpRequest's values.
        if (workConfig.getLoginType() == 1) {
            baseUrl = workConfig.getVpnUrl();
            twfId = workConfig.getTwfid();
        } else {
            baseUrl = null;
            twfId = null;
        }
    }

    /**
     * 构造一个SSO获取工具
     *
     * @param flag
     *            控制从哪里获取SSO信息：1 从aWork获取，2 从网络获取，可组合
     * @param baseUrl
     *            vpn服务器地址
     * @param twfId
     *            vpn twdfid
     */
    public SsoFetcher(int flag, String baseUrl, String twfId) {
        fetchFlags = flag;

        this.baseUrl = baseUrl;

        this.twfId = twfId;
    }

    /**
     * 获取脚本录制地址
     *
     * @return 脚本录制地址 ，如果失败 返回null
     */
    public SsoRecordInfo fetchRecord() {
        String recordUrl = withBaseUrl("");
        String response = sendRequest(recordUrl);
        if (TextUtils.isEmpty(response)) {
            Log.error("VpnClient", "get record url fail");
            return null;
        }

        Log.info("VpnClient", "Record response:" + response);

        try {
            Map<String, Object> parse = XmlToMapParser.parse(response);
            Map<String, String> info = (Map<String, String>) parse.get("SSORecord");
            String url = info.get("RecordUrl");
            String vpnVersion = info.get("VpnVersion");
            // The returned info carries the base address this fetcher used, with the same fallback
            // as withBaseUrl.
            recordUrl = baseUrl;
            if (TextUtils.isEmpty(baseUrl)) {
                recordUrl = SSLHttpRequest.getVpnUrl();
            }
            return new SsoRecordInfo(url, recordUrl, vpnVersion);
        } catch (Exception e) {
            Log.error("VpnClient", "parse record url fail", e);
        }
        return null;
    }

    /**
     * 获取所有Web SSO信息
     *
     * @param authInfo
     *            用户帐号信息，可以从{@link com.garsadex.awork.WorkConfig#getAuthInfo}获取
     * @return 保存所有Web SSO信息的对象
     */
    public SsoInfoSnapshot fetchSsoInfo(AuthInfo authInfo) {

        boolean fetchOk = false;
        // A one-element array used as an out parameter for WorkConfig.getSsoInfo.
        Map<String, String>[] ssoInfoHolder = new Map[1];
        WorkConfig workConfig = WorkConfig.getInstance();
        if ((fetchFlags & 1) != 0
                && workConfig.getLoginType() == 1) {
            Log.info("VpnClient", "try get sso info from aWork...");

            fetchOk = workConfig.getSsoInfo(ssoInfoHolder);
            if (fetchOk) {
                Log.info("VpnClient", "got, try parse it...");
            } else {
                Log.info("VpnClient",
                        "not support get sso info from aWork, try request via network");
            }
        }

        // The network is tried when the work configuration was not allowed, did not apply or
        // returned false.
        if (!fetchOk && (fetchFlags & 2) != 0) {
            ssoInfoHolder[0] = fetchSsoInfoFromNetwork();
        }

        // With no info from either source, an empty snapshot is returned rather than null.
        if (ssoInfoHolder[0] == null) {
            Log.warn("VpnClient", "SSOInfo is null");
            return new SsoInfoSnapshot();
        }

        HashMap<String, ArrayList<SsoItem>> allSsoItems = new HashMap<String, ArrayList<SsoItem>>();
        for (Map.Entry<String, String> entry : ssoInfoHolder[0].entrySet()) {

            // Each app id gets its own parsed list; an empty or unparsable script yields an empty
            // list.
            allSsoItems.put(entry.getKey(), parseSsoInfo(authInfo, entry.getValue()));
        }

        return new SsoInfoSnapshot(authInfo, ssoInfoHolder[0], allSsoItems);
    }

    private Map<String, String> fetchSsoInfoFromNetwork() {
        String baseUrl = withBaseUrl("");
        String ssoUrl = baseUrl;
        String appId = SsoConfig.getValue("app_id");
        String platform = SsoConfig.getValue("platform");
        // For example, app id 123 on a phone appends ?app_id=123&type=phone; the values are not
        // URL-encoded.
        String args = String.format("?app_id=%s&type=%s", appId, platform);
        ssoUrl += args;

        String response = sendRequest(ssoUrl);
        if (TextUtils.isEmpty(response)) {
            Log.info("VpnClient", "current app has not sso info");
            return null;
        }

        try {
            Map<String, Object> parse = XmlToMapParser.parse(response);
            Map<String, String> info = (Map<String, String>) parse.get("");
            String isEnable = info.get("enable_sso");
            HashMap<String, String> ssoItem = new HashMap<String, String>(1);
            // When SSO is off for the app, its id is still returned, mapped to an empty script, so
            // parsing gives an empty list.
            if (!isEnable.equals("1")) {
                Log.info("VpnClient", "sso is disabled");
                ssoItem.put(appId, "");
            } else {
                ssoItem.put(appId, info.get(""));
            }

            return ssoItem;
        } catch (Exception e) {
            Log.error("VpnClient", "get sso info fail", e);
        }

        return null;
    }

    /**
     * 解析原始SSO信息字符串
     *
     * @param authInfo
     *            用户名密码
     * @param jsonString
     *            原始Web SSO信息
     * @return 所有SSO列表
     */
    public ArrayList<SsoItem> parseSsoInfo(AuthInfo authInfo, String jsonString) {
        ArrayList<SsoItem> activities = new ArrayList<SsoItem>();
        if (TextUtils.isEmpty(jsonString)) {
            return activities;
        }

        // Stored before decoding so that applyValue's replacements see these credentials.
        this.authInfo = authInfo;

        try {
            // After decoding, the script has to be a JSON array of control groups; any failure,
            // including a non-array, ends parsing and keeps the groups read so far.
            byte[] decode = DataDecoder.decode(jsonString);
            jsonString = new String(decode);
            JSONArray array = (JSONArray) new JSONTokener(jsonString).nextValue();
            for (int i = 0; i < array.length(); i++) {
                activities.add(parseControlGroup(array.getJSONObject(i)));
            }
            Log.info("VpnClient",
                    String.format("%d activities have sso info", activities.size()));
        } catch (Exception e) {
            Log.error("VpnClient", "parse sso info fail", e);
        }

        return activities;
    }

    /**
     * Falls back to SSLHttpRequest's VPN address when none was given.
     */
    private String withBaseUrl(String path) {
        String baseUrl = this.baseUrl;
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = SSLHttpRequest.getVpnUrl();
        }
        return baseUrl + path;
    }

    /**
     * Returns null on any exception; the TWFID header falls back to SSLHttpRequest's value when
     * none was given.
     */
    private String sendRequest(String url) {

        Log.info("VpnClient", "send request to " + url);
        try {
            HashMap<String, String> requestProperty = new HashMap<String, String>();
            String twfId = this.twfId;
            if (TextUtils.isEmpty(twfId)) {
                twfId = SSLHttpRequest.getTwfId();
            }
            requestProperty.put("TWFID", twfId);
            HttpsPostClient client = new HttpsPostClient();
            String respString = client.post(url, requestProperty, null, "utf-8", null);
            client.disconnect();
            return respString;
        } catch (Exception e) {
            Log.error("VpnClient", "send request fail", e);
            return null;
        }
    }

    private String stripDomain(String user) {
        if (TextUtils.isEmpty(user)) {
            return user;
        }

        int index = user.indexOf('@');
        if (index != -1) {
            return user.substring(0,index);
        } else {
            index = user.indexOf('\\');
            return user.substring(index+1,user.length());
        }

    }

    private String replaceUser(String template) {
        if (authInfo == null || TextUtils.isEmpty(template)) {
            return template;
        }

        try {
            return template.replace(userToken, authInfo.getUser());
        } catch (Exception e) {

            Log.error("VpnClient", "replace user info exception", e);
        }

        return template;
    }

    /**
     * Replaces the domain-less token first and the full-user token second, so a template may hold
     * both.
     */
    private String replaceUserName(String template) {
        if (authInfo == null || TextUtils.isEmpty(template)) {
            return template;
        }

        String replaced = template;
        try {
            String userName = stripDomain(authInfo.getUser());
            replaced = template.replace(userNameToken, userName);
            return replaced.replace(userToken, authInfo.getUser());
        } catch (Exception e) {

            Log.error("VpnClient", "replace user info exception", e);
        }

        return replaced;
    }

    private String replacePassword(String template) {
        if (authInfo == null || TextUtils.isEmpty(template)) {
            return template;
        }

        try {
            return template.replace(passwordToken, authInfo.getPassword());
        } catch (Exception e) {

            Log.error("VpnClient", "replace user info exception", e);
        }

        return template;
    }

    /**
     * Value types: 0 means user name without domain, 1 the full user, 2 the password, and 3 marks
     * the control finished. -1 sets the checked state of radio buttons and check boxes from "1",
     * or the index of list views. Other types are ignored.
     */
    private void applyValue(SsoControl control, long inputType, String value) {
        assert (control != null && value != null);

        switch ((int) inputType) {
        case 0:
            value = replaceUserName(value);
            control.setValue(value);
            break;
        case 1:
            value = replaceUser(value);
            control.setValue(value);
            break;
        case 2:
            value = replacePassword(value);
            control.setValue(value);
            break;
        case 3:
            control.setFinished();
            break;
        case -1:
            if (control.getType().equals("radiobutton") || control.getType().equals("checkbox")) {
                control.setEnabled(value.equals("1"));
            } else if (control.getType().equals("listview")) {
                try {
                    // A non-numeric index is logged and leaves the control's index unchanged.
                    control.setIndex(Integer.parseInt(value));
                } catch (Exception e) {
                    Log.error("VpnClient", "parse index value exception", e);
                }
            }
            break;
        default:
            break;
        }
    }

    private SsoControl parseControl(JSONObject item, String description) throws JSONException {
        String type = item.getString("type");
        long delay = item.getLong("delay");

        SsoControl ssoControl = new SsoControl(description, type, delay);
        JSONArray matchInfoArray = item.getJSONArray("match");
        for (int i = 0; i < matchInfoArray.length(); i++) {
            JSONObject matchInfo = matchInfoArray.getJSONObject(i);
            // Only match entries with enable "1" add a step, and each adds an id, coded-id or text
            // step by its type, in array order.
            if (matchInfo.getString("enable").equals("1")) {
                String matchType = matchInfo.getString("type");
                String value = matchInfo.getString("value");
                if (matchType.equals("")) {
                    ssoControl.recordIdStep(value);
                } else if (matchType.equals("coded_id")) {

                    // Coded ids are recorded by their key suffix from WebUtils, not by the raw
                    // value.
                    String key = WebUtils.getKeySuffix(value);
                    ssoControl.recordCodedIdStep(key);
                } else {
                    ssoControl.recordTextStep(value);
                }
            }
        }

        // -1 when no value type is given
        long inputType = -1L;
        // value_type has to be present, because getString throws otherwise, but an empty string
        // keeps -1.
        String inputTypeString = item.getString("value_type");
        if (!TextUtils.isEmpty(inputTypeString)) {
            inputType = Long.parseLong(inputTypeString);
        }

        String value = "";
        if (item.has("value")) {
            value = item.getString("value");
        }

        // The extra data is attached even when fromJson returns null; a domain found in the
        // description overrides the extra's url.
        String extraString = WebUtils.optStringOr(item,"extra","");
        if (!TextUtils.isEmpty(extraString)) {
            SsoControlExtraData extra = SsoControlExtraData.fromJson(extraString);
            String url = SsoItem.extractDomain(description);
            if (extra != null && !TextUtils.isEmpty(url)) {
                extra.url = url;
            }
            ssoControl.setExtraData(extra);

        }

        applyValue(ssoControl, inputType, value);

        return ssoControl;
    }

    /**
     * Builds one SsoItem from a group; a missing field throws JSONException, which stops
     * parseSsoInfo at this group.
     */
    private SsoItem parseControlGroup(JSONObject group) throws JSONException {

        String description = group.getString("");
        JSONArray controls = group.getJSONArray("controls");
        ArrayList<SsoControl> controlList = new ArrayList<SsoControl>();
        for (int i = 0; i < controls.length(); i++) {
            controlList.add(parseControl(controls.getJSONObject(i), description));
        }

        return new SsoItem(description, controlList);
    }
}
