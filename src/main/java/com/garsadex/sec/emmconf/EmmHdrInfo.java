/*
 * Holds the configuration header: a group policy id and two integer hashes. parse needs all three
 * keys or returns null. isSameAs lets a caller tell whether a new header matches a stored one.
 */
package com.garsadex.sec.emmconf;

import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EmmHdrInfo {
    public int grpolicyId;

    public int emmPolicyHash;

    public int globalConfHash;

    public EmmHdrInfo() {
    }

    public static EmmHdrInfo parse(String hdrJson) {
        EmmHdrInfo hdrInfo = new EmmHdrInfo();

        if (!isValidData(hdrJson)) {
            return null;
        }
        try {
            JSONObject hdrInfoObj = new JSONObject(hdrJson);
            hdrInfo.grpolicyId = hdrInfoObj.getInt("grpolicyId");
            hdrInfo.emmPolicyHash = hdrInfoObj.getInt("emmPolicyHash");
            hdrInfo.globalConfHash = hdrInfoObj.getInt("globalConfHash");
        } catch (JSONException e) {
            Log.error("[emmconf]EmmHdrInfo", "parse failed, json is not right json format, json: " + hdrJson, e);
            return null;
        }
        return hdrInfo;
    }

    public static boolean isValidData(String data) {
        return !TextUtils.isEmpty(data);
    }

    /**
     * True only when all three integers match; for example, the same id with a different
     * emmPolicyHash gives false. A null argument gives false rather than an exception.
     */
    public boolean isSameAs(EmmHdrInfo other) {
        if (other == null)
            return false;

        return (grpolicyId == other.grpolicyId)
                && (emmPolicyHash == other.emmPolicyHash)
                && (globalConfHash == other.globalConfHash);
    }
}
