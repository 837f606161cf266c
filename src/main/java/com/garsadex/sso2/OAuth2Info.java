/*
 * Parses OAuth2 settings from a Bundle. fromBundle returns null for null input, and missing keys
 * give false or an empty URL. isH5 is derived from whether post data is present and non-empty.
 */
package com.garsadex.sso2;

import android.os.Bundle;

/**
 * OAuth2相关信息
 */
public class OAuth2Info {

    public boolean enabled = false;
    public String tokenUrl = "";
    public Bundle h5OAuth2PostData = Bundle.EMPTY;
    // H5应用的OAuth2：带有要提交的数据
    public boolean isH5 = false;

    public static OAuth2Info fromBundle(Bundle b) {
        if (b == null) {
            return null;
        }

        OAuth2Info info = new OAuth2Info();

        info.enabled = b.getBoolean("enable", false);
        info.tokenUrl = b.getString("token_url", "");
        // getBundle returns null when the key is missing, so after parsing this field can be null
        // despite the Bundle.EMPTY default.
        info.h5OAuth2PostData = b.getBundle("h5_oauth2_post_data");
        info.isH5 = info.h5OAuth2PostData != null && !info.h5OAuth2PostData.isEmpty();

        return info;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        // Only enabled and tokenUrl are printed; the H5 fields are left out.
        sb.append("{")
                .append("enable: " + enabled)
                .append("tokenUrl: " + tokenUrl)
                .append("}")
        ;

        return sb.toString();
    }
}
