/*
 * Talks to the SSO server through the VPN's HTTP channel with JSON messages that carry a
 * client_msg kind, the configured app id and the rand code given at construction. Each public
 * request resets state to 0 and posts one message. On failure it sets state and a localized
 * message, which callers read back through getState and getMessage. Server result codes are mapped
 * both to a state and to a text. pollIdle also reports which message the server sent and may raise
 * the maximum length.
 */
package com.garsadex.sso;

import android.text.TextUtils;

import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.utils.network.SSLHttpRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class SsoClient {
    private String url = "";
    private String randCode = "";
    private int state = 0;
    private String message = "";
    /**
     * Lower bound of 300; pollIdle raises it from a ui_info reply but never lets it drop below
     * 300.
     */
    private int maxLength = 300;

    public SsoClient(String url, String randCode) {
        this.url = url;
        this.randCode = randCode;
    }

    /**
     * Picks the localized text for a result code; 8 is the code parseResult gives for an empty
     * reply, and any code not listed gets the generic text.
     */
    private String getErrorText(int err) {
        String errText;
        switch (err) {
            case 0:
                errText = LocaleResources.resources.resultOkText;
                break;
            case 1:
                errText = LocaleResources.resources.resultCodeOneText;
                break;
            case 2:
                errText = LocaleResources.resources.resultCodeTwoText;
                break;
            case 3:
                errText = LocaleResources.resources.resultCodeThreeText;
                break;
            case 8:
                errText = LocaleResources.resources.noResponseText;
                break;
            default:
                errText = LocaleResources.resources.resultOtherText;
                break;
        }

        return errText;
    }

    /**
     * Returns 8 for an empty or null reply, 7 when the body is not JSON or lacks an integer
     * result, and otherwise the server's result field; for example {"result":2} gives 2.
     */
    private int parseResult(String response) {
        if (TextUtils.isEmpty(response)) {
            return 8;
        }

        int error = 0;
        try {
            JSONObject jobj = new JSONObject(response);
            error = jobj.getInt("result");
        } catch (Exception e) {
            Log.error("SSOClient", "parse server message fail");
            error = 7;
        }

        return error;
    }

    private String formatMessage(String prefix, String err) {
        return String.format("", prefix, err);
    }

    /**
     * The TWFID header comes from the work configuration or, when that is empty, from
     * SSLHttpRequest; type carries the configured version.
     */
    private String postRequest(String url, String strReq, byte[] data, int type) {
        HashMap<String, String> headers = new HashMap<String, String>(1);
        String twfId = WorkConfig.getInstance().getTwfid();
        if (TextUtils.isEmpty(twfId)) {
            twfId = SSLHttpRequest.getTwfId();
        }
        headers.put("TWFID", twfId);

        String response = SSLHttpRequest.sendRequestForJson(url, headers, strReq, data, type);
        return response;
    }

    /**
     * Unlike sendInit, this checks the reply and returns true only when parseResult gives 0.
     */
    public boolean init() {
        this.state = 0;
        String strReq;
        String response;
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("client_msg", "init");
            jobj.put("appid", SsoConfig.getValue("app_id"));
            jobj.put("randcode", this.randCode);

            strReq = jobj.toString();
            response = this.postRequest(this.url, strReq, null, SsoConfig.getVersion());
        } catch (Exception e) {
            Log.error("SSOClient", "create json object fail", e);
            this.state = 1;
            this.setMessage(LocaleResources.resources.requestBuildFailText);
            return false;
        }

        Log.info("SSOClient", "response:" + response);
        int err = parseResult(response);
        if (err == 0) {
            return true;
        }

        Log.error("SSOClient", "server error:" + err);
        this.state = mapErrorState(err);
        this.setMessage(this.formatMessage(LocaleResources.resources.initFailText, getErrorText(err)));
        return false;
    }

    /**
     * Posts the same init message as init but ignores the reply, returning true once the request
     * is sent without an exception.
     */
    public boolean sendInit() {
        this.state = 0;
        String strReq;
        String response;
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("client_msg", "init");
            jobj.put("appid", SsoConfig.getValue("app_id"));
            jobj.put("randcode", this.randCode);

            strReq = jobj.toString();
            response = this.postRequest(this.url, strReq, null, SsoConfig.getVersion());
        } catch (Exception e) {
            Log.error("SSOClient", "create json object fail");
            this.state = 1;
            this.setMessage(LocaleResources.resources.requestBuildFailText);
            return false;
        }
        return true;
    }

    /**
     * The given JSON goes under ui_info, and the byte array is passed to the request as data;
     * success means result 0.
     */
    public boolean postUiInfo(JSONObject array, byte[] data) {
        this.state = 0;

        String strReq;
        String response;
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("client_msg", "ui_info");
            jobj.put("appid", SsoConfig.getValue("app_id"));
            jobj.put("randcode", this.randCode);
            jobj.put("ui_info", array);

            strReq = jobj.toString();
            response = this.postRequest(this.url, strReq, data, SsoConfig.getVersion());
        } catch (Exception e) {
            Log.error("SSOClient", "post uiinfo fail", e);
            this.state = 1;
            this.setMessage(formatMessage(LocaleResources.resources.requestFailText, getErrorText(8)));
            return false;
        }

        Log.info("SSOClient", "response:" + response);
        int err = parseResult(response);
        if (err == 0) {
            return true;
        }

        Log.error("SSOClient", "server error:" + err);
        this.state = mapErrorState(err);
        this.setMessage(String.format("", LocaleResources.resources.requestFailText, getErrorText(err)));
        return false;
    }

    /**
     * Asks the server what comes next: 4097 for an init reply with result 0 or for any
     * unrecognized server_msg, 4098 for ui_info, and 4352 for any failure, in which case state and
     * message are also set.
     */
    public int pollIdle() {
        this.state = 0;

        String strReq;
        String response;
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("client_msg", "idle");
            jobj.put("appid", SsoConfig.getValue("app_id"));
            jobj.put("randcode", this.randCode);
            strReq = jobj.toString();

            response = this.postRequest(this.url, strReq, null, SsoConfig.getVersion());
        } catch (Exception e) {
            Log.error("SSOClient", "send ilde request fail", e);
            this.state = 1;
            this.setMessage(formatMessage(LocaleResources.resources.requestFailText, getErrorText(8)));

            return 4352;
        }

        if (TextUtils.isEmpty(response)) {
            this.state = 1;
            this.setMessage(formatMessage(LocaleResources.resources.requestFailText, getErrorText(8)));

            return 4352;
        }

        Log.info("SSOClient", "response:" + response);
        try {
            JSONObject jobj = new JSONObject(response);
            String serverMsg = jobj.getString("server_msg");
            int err;
            // An init reply with a non-zero result leaves this branch and reaches the 4352 return
            // below.
            if (serverMsg.equals("init")) {
                err = jobj.getInt("result");
                if (err == 0) {
                    return 4097;
                }

                Log.error("SSOClient", "server error:" + err);
                this.state = this.mapErrorState(err);
                this.setMessage(String.format("", LocaleResources.resources.requestFailText, getErrorText(err)));
            } else if (serverMsg.equals("ui_info")) {
                // For example, maxlength 120 is raised to 300, while 500 is kept.
                this.maxLength = jobj.getInt("maxlength");
                if (this.maxLength < 300)
                    this.maxLength = 300;
                return 4098;
            } else {
                return 4097;
            }
        } catch (Exception e) {
            Log.error("SSOClient", "parse idle response fail", e);
            // A malformed reply, or one missing server_msg, result or maxlength, gives state 3.
            this.state = 3;
            this.setMessage(String.format("", LocaleResources.resources.requestFailText, getErrorText(7)));
        }

        return 4352;
    }

    public int getState() {
        return this.state;
    }

    private void setMessage(String msg) {
        this.message = msg;
    }

    public String getMessage() {
        return this.message;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    /**
     * Result 0 stays 0, codes 1 to 3 become 2, 8 becomes 1, and everything else, including the
     * parse-failure code 7, becomes 3.
     */
    private int mapErrorState(int error) {
        int state;
        switch (error) {
            case 0:
                state = 0;
                break;
            case 1:
            case 2:
            case 3:
                state = 2;
                break;
            case 8:
                state = 1;
                break;
            default:
                state = 3;
                break;
        }

        return state;
    }
}
