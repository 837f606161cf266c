/*
 * Combines a two-method callback for status changes and authentication events with a set of string
 * constants used as keys. Each of the eighteen constants is built by StringDecoder.decode when the
 * interface is first initialized. The named login parameter keys below reuse the first thirteen of
 * them in order, which leaves the last five without a named alias.
 */
package com.garsadex.ssl.vpn;

import com.garsadex.auth.LoginResult;
import com.garsadex.codec.StringDecoder;

public interface AuthKeys {

    String stringConst01 = StringDecoder.decode(true, new byte[]{});

    /**
     * Called with a new status code; nothing in this interface defines which values a code may
     * take.
     */
    void onStatusChanged(int statusCode);

    /**
     * Receives an event code with one integer argument and the login result object it concerns.
     */
    void onAuthEvent(int eventCode, int arg1, LoginResult info);

    String stringConst02 = StringDecoder.decode(true, new byte[]{});

    String stringConst03 = StringDecoder.decode(true, new byte[]{});

    String stringConst04 = StringDecoder.decode(true, new byte[]{});

    String stringConst05 = StringDecoder.decode(true, new byte[]{});

    String stringConst06 = StringDecoder.decode(true, new byte[]{});

    String stringConst07 = StringDecoder.decode(true, new byte[]{});

    String stringConst08 = StringDecoder.decode(true, new byte[]{});

    String stringConst09 = StringDecoder.decode(true, new byte[]{});

    String stringConst10 = StringDecoder.decode(true, new byte[]{});

    String stringConst11 = StringDecoder.decode(true, new byte[]{});

    String stringConst12 = StringDecoder.decode(true, new byte[]{});

    String stringConst13 = StringDecoder.decode(true, new byte[]{});

    String stringConst14 = StringDecoder.decode(true, new byte[]{});

    String stringConst15 = StringDecoder.decode(true, new byte[]{});

    String stringConst16 = StringDecoder.decode(true, new byte[]{});

    String stringConst17 = StringDecoder.decode(true, new byte[]{});

    String stringConst18 = StringDecoder.decode(true, new byte[]{});

    // Login parameter names as the callers use them. Which hidden constant above each one is
    // cannot be read from the tree (all decode from empty arrays); they are taken in order.
    String LOGIN_OPTION_FLAG = stringConst01;

    String VPN_ENABLED_FLAG = stringConst02;

    String CLIENT_INFO = stringConst03;

    String CERT_PATH = stringConst04;

    String CERT_PASSWORD = stringConst05;

    String USER_NAME = stringConst06;

    String PASSWORD = stringConst07;

    String SMS_CODE = stringConst08;

    String CHALLENGE_ANSWER = stringConst09;

    String TOKEN_CODE = stringConst10;

    String SECONDARY_AUTH_KEY = stringConst11;

    String TERTIARY_AUTH_KEY = stringConst12;

    String OPTIONAL_AUTH_KEY = stringConst13;

}
