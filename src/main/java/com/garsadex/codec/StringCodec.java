package com.garsadex.codec;

/**
 * Another name for {@link StringDecoder} used by some callers.
 */
public final class StringCodec {

    private StringCodec() {
    }

    public static String decode(boolean encoded, byte[] data) {
        return StringDecoder.decode(encoded, data);
    }
}
