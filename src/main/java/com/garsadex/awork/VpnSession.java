/*
 * Immutable holder for a shared session string, a relogin type and three auth values. toString
 * renders them as key=value lines joined by CRLF, taking the last three keys from AuthKeys.
 * Example: type 2 and session "s" begin as "Auth.Relogin.First.Type=2\r\nAuth.Shared.Session=s".
 */
package com.garsadex.awork;

import android.text.TextUtils;

import com.garsadex.ssl.vpn.AuthKeys;

public class VpnSession {

    /**
     * 登录类型
     */
    public final int reloginFirstType;

    /**
     * 共享会话
     */
    public final String sharedSession;

    public final String secondaryAuthValue;

    public final String tertiaryAuthValue;

    public final String optionalAuthValue;

    public VpnSession(String aSession, int type, String secondaryAuthValue,
            String tertiaryAuthValue, String optionalAuthValue){
        this.reloginFirstType = type;
        this.sharedSession = aSession;
        this.secondaryAuthValue = secondaryAuthValue;
        this.tertiaryAuthValue = tertiaryAuthValue;
        this.optionalAuthValue = optionalAuthValue;
    }

    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("%s=%d\r\n%s=%s",
                "Auth.Relogin.First.Type",
                reloginFirstType,
                "Auth.Shared.Session",
                sharedSession));
        sb.append(String.format("\r\n%s=%s", AuthKeys.SECONDARY_AUTH_KEY, secondaryAuthValue));
        sb.append(String.format("\r\n%s=%s", AuthKeys.TERTIARY_AUTH_KEY, tertiaryAuthValue));
        // The optional value is left out when null or empty, while the secondary and tertiary
        // values are always printed, as "null" when null.
        if (!TextUtils.isEmpty(optionalAuthValue)) {
            sb.append(String.format("\r\n%s=%s", AuthKeys.OPTIONAL_AUTH_KEY, optionalAuthValue));
        }
        return sb.toString();
    }
}
