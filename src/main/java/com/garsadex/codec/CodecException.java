/*
 * Base unchecked exception for the codec package; it only carries a message into
 * ChainedRuntimeException.
 */
package com.garsadex.codec;

import com.garsadex.codec.io.ChainedRuntimeException;

@SuppressWarnings("serial")
public class CodecException extends ChainedRuntimeException {

    public CodecException(String message) {
        super(message);
    }

}
