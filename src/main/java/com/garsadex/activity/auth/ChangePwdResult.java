/*
 * Maps a numeric password-change code to success, fatal and message fields: 0 succeeds, any other
 * code up to 20 (including negatives such as -1) fails non-fatally, and codes above 20 fail
 * fatally.
 */
package com.garsadex.activity.auth;

import com.garsadex.ssl.vpn.common.VpnCommonUtils;

public final class ChangePwdResult
{
    public final boolean success;
    public final boolean fatal;
    public final String message;
    
    public ChangePwdResult(int errcode)
    {
        // Codes above 20 are reported with an offset of 20
        if (errcode <= 20)
            message = VpnCommonUtils.getErrorDescription(errcode);
        else
        {
            message = VpnCommonUtils.formatErrorMessage(errcode - 20);
        }
        
        if (errcode == 0)
        {
            success = true;
            fatal = false;
        }
        else
        {
            success = false;
            fatal = (errcode > 20);
        }
    }

}
