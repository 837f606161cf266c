/*
 * Parses a protocol type and a port number from JSON and prints them back as a short string. Both
 * keys are required, and empty or malformed input yields null.
 */
package com.garsadex.sec.emmconf;

import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalCommunicationInfo {
    public int protocolType;

    public int port;

    public LocalCommunicationInfo() {
    }

    public int getProtocolType(){
        return protocolType;
    }

    public int getPort(){
        return port;
    }

    public static LocalCommunicationInfo parse(String localCommunicationJson) {
        LocalCommunicationInfo localCommunicationInfo = new LocalCommunicationInfo();

        if (!isValidData(localCommunicationJson)) {
            return null;
        }
        try {
            JSONObject localCommunicationInfoObj = new JSONObject(localCommunicationJson);
            localCommunicationInfo.port = localCommunicationInfoObj.getInt("port");
            // The JSON key is read exactly as spelled here, "protocalType".
            localCommunicationInfo.protocolType = localCommunicationInfoObj.getInt("protocalType");
        } catch (JSONException e) {
            Log.error("LocalCommunicationInfo", "parse failed, json is not right json format, json: " + localCommunicationJson, e);
            return null;
        }
        return localCommunicationInfo;
    }

    public static boolean isValidData(String data) {
        return !TextUtils.isEmpty(data);
    }

    @Override
    public String toString() {
        // For example, protocolType 1 and port 8080 give "{protocal: 1,port: 8080}".
        return "{protocal: " + protocolType + ",port: " + port + "}";
    }
}
