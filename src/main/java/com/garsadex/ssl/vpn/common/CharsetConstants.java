/*
 * Holds one shared UTF-8 Charset, implicitly public static final.
 */
package com.garsadex.ssl.vpn.common;

import java.nio.charset.Charset;

public interface CharsetConstants {
    Charset utf8 = Charset.forName("UTF-8");
}
