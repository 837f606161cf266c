/*
 * Writes a long as a one-byte header followed by a variable number of little-endian payload bytes,
 * with three ways of trimming the value: sign-based, unsigned, or keeping only the high-order
 * bytes. Each header ORs a caller-supplied tag with the payload length minus one shifted into bits
 * 5 to 7, so lengths 1 to 8 fit, and the tag's own bits 5 to 7 must be clear for a reader to
 * recover both. No state is kept between calls.
 */
package com.garsadex.codec;

import com.garsadex.codec.io.ByteSink;

/**
 * Stateless utility class for writing {@code longs} to {@link ByteSink}
 * instances.
 */
public final class TaggedLongWriter {
    
    /**
     * Write a 64-bit signed integer, using as few bytes as possible:
     * 1 byte for -128..127, etc.
     */
    public static void writeSignedLong(ByteSink data, int tag, long n) {
        // Find minimum size.
        int bitCount = 65 - Long.numberOfLeadingZeros(n ^ (n >> 63));
        // bitCount counts significant bits plus one sign bit; n ^ (n >> 63) complements negative
        // values so that leading ones count like leading zeros. For 127 that gives 8 bits and one
        // byte, 128 needs 9 bits and two bytes, and -1 gives 1 bit and the single byte 0xFF.
        int byteCount = (bitCount + 7) >> 3;
        // The byte count minus one goes into the upper bits of the tag.
        data.writeByte(tag | ((byteCount - 1) << 5));
        // Bytes go out lowest first; the arithmetic shift keeps the sign, so the last byte written
        // carries the value's sign bit for a reader to extend.
        for (int i = byteCount; i > 0; --i) {
            data.writeByte((byte) n);
            n >>= 8;
        }
    }
    
    /**
     * Same header layout, but sized by the highest set bit with no sign bit: 255 fits in one byte,
     * 256 takes two, and any negative long takes all eight. Zero is forced to one bit so it still
     * writes one zero payload byte.
     */
    public static void writeUnsignedLong(ByteSink data, int tag, long n) {
        int bitCount = 64 - Long.numberOfLeadingZeros(n);
        if (bitCount == 0) {
            bitCount = 1;
        }
        int byteCount = (bitCount + 7) >> 3;
        data.writeByte(tag | ((byteCount - 1) << 5));
        for (int i = byteCount; i > 0; --i) {
            data.writeByte((byte) n);
            n >>= 8;
        }
    }

    /**
     * Sized by the lowest set bit instead, so values whose low bytes are zero shrink; the shift
     * moves the kept high bytes down before they are written low first. For 0x1200000000000000L
     * there are 57 trailing zeros, so 7 bits and one byte, and after a right shift by 56 the
     * payload byte is 0x12. Zero has 64 trailing zeros, is forced to one byte and writes 0x00.
     */
    public static void writeLongWithTrailingZeros(ByteSink data, int tag, long n) {
        // Write only the high-order bytes, dropping trailing zero bytes.
        int bitCount = 64 - Long.numberOfTrailingZeros(n);
        if (bitCount == 0) {
            bitCount = 1;
        }
        int byteCount = (bitCount + 7) >> 3;
        n >>= 64 - (byteCount << 3);
        data.writeByte(tag | ((byteCount - 1) << 5));
        for (int i = byteCount; i > 0; --i) {
            data.writeByte((byte) n);
            n >>= 8;
        }
    }
}
