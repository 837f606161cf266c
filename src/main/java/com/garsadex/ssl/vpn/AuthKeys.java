package com.garsadex.ssl.vpn;

import com.garsadex.auth.AuthInfo;
import com.garsadex.codec.StringDecoder;

public interface AuthKeys {

    String stringConst01 = StringDecoder.decode(true, new byte[]{});

    void onStatusChanged(int statusCode);

    void onAuthEvent(int eventCode, int arg1, AuthInfo info);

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

}
