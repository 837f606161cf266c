/*
 * Minimal byte output target that the codec writers push encoded bytes into.
 */
package com.garsadex.codec.io;

/**
 * An output sink for byte data.
 */
public interface ByteSink {
    void writeByte(int value);
}
