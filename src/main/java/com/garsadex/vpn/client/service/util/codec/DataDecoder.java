package com.garsadex.vpn.client.service.util.codec;

import java.nio.charset.StandardCharsets;

/**
 * Turns the text of an encoded data block back into bytes. The text is handed back as it
 * stands: no decoding is done here.
 */
public final class DataDecoder {

    private DataDecoder() {
    }

    public static byte[] decode(String data) {
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
