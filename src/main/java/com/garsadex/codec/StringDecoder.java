package com.garsadex.codec;

import java.nio.charset.StandardCharsets;

/**
 * Turns the byte arrays the SDK keeps its constant strings in back into strings.
 * The bytes are handed back as they stand: no decoding is done here.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    /**
     * @param encoded whether the caller marked the bytes as encoded (not acted on)
     * @param data the bytes of the string
     * @return the bytes as a UTF-8 string
     */
    public static String decode(boolean encoded, byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
