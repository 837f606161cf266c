/*
 * Parses the top-level configuration, whose "EMM" object holds a header, global settings and an
 * EMM policy. Each section is handed as a JSON string to its own parser. The result is null only
 * when the input is empty or the outer JSON is malformed. A section that is absent, or whose own
 * parser fails, just leaves its field null.
 */
package com.garsadex.sec.emmconf;

import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EmmConfInfo {
    private static final String LOG_TAG = "[emmconf]EmmConfInfo";

    private EmmHdrInfo hdr;

    private EmmPolicyInfo emmPolicy;

    private EmmGlobalConfInfo globalConf;

    public EmmConfInfo() {
    }

    public EmmPolicyInfo getEmmPolicy() {
        return this.emmPolicy;
    }

    public EmmHdrInfo getHdr() {
        return hdr;
    }

    public static EmmConfInfo parse(String emmconfJson) {
        if (!isValidData(emmconfJson)) {
            Log.warn(LOG_TAG, "invalid emmconf data:" + emmconfJson);
            return null;
        }

        EmmConfInfo emmconfInfo = new EmmConfInfo();
        try {
            JSONObject emmconfObject = new JSONObject(emmconfJson);
            JSONObject emmObject = emmconfObject.getJSONObject("EMM");
            // Keys are visited in whatever order the JSON object yields them, and keys other than
            // the three handled cases are skipped.
            Iterator it = emmObject.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                // getJSONObject throws when any value under "EMM" is not an object, even for an
                // unrecognised key, and that makes the whole parse return null.
                JSONObject value = emmObject.getJSONObject(key);
                switch (key) {
                    case "hdr":
                        // Each section is re-serialised so its parser can take a string; a null
                        // result from that parser is stored as is.
                        String hdrString = value.toString();
                        Log.info(LOG_TAG, "parse hdr :" + hdrString);
                        EmmHdrInfo hdrInfo = EmmHdrInfo.parse(hdrString);
                        emmconfInfo.hdr = hdrInfo;
                        break;
                    case "emmGlobalConf":
                        String globalString = value.toString();
                        Log.info(LOG_TAG, "parse global conf :" + globalString);
                        EmmGlobalConfInfo globalInfo = EmmGlobalConfInfo.parse(globalString);
                        emmconfInfo.globalConf = globalInfo;
                        break;
                    case "emmPolicy":
                        String emmPolicyString = value.toString();
                        Log.info(LOG_TAG, "parse emm policy" + emmPolicyString);
                        EmmPolicyInfo emmPolicyInfo = EmmPolicyInfo.parse(emmPolicyString);
                        emmconfInfo.emmPolicy = emmPolicyInfo;
                        break;
                }
            }
        } catch (JSONException e) {
            Log.error(LOG_TAG, "parse failed! data:" + emmconfJson, e);
            return null;
        }

        return emmconfInfo;
    }

    public static boolean isValidData(String data) {
        return !TextUtils.isEmpty(data);
    }

}
