/*
 * Narrower CodecException subtype for malformed input; it carries only a message.
 */
package com.garsadex.codec;

@SuppressWarnings("serial")
public final class CodecFormatException extends CodecException {

    public CodecFormatException(String message) {
        super(message);
    }

}
