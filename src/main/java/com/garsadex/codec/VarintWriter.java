/*
 * Encodes 32-bit ints as little-endian base-128 varints: seven payload bits per byte, with the
 * high bit set on every byte except the last. The unsigned writer and varintSize agree on length,
 * so a caller can size a buffer before writing. The signed writer uses a sign-aware stopping rule
 * instead.
 */
package com.garsadex.codec;

import com.garsadex.codec.io.ByteSink;

/**
 * Stateless utility class for writing variable-length integers to 
 * {@link ByteSink} instances.
 */
public final class VarintWriter {

    /** Write an unsigned int as a varint. */
    public static void writeVarint(ByteSink output, int value) {
        // value is read through >>>, so negatives are treated as unsigned and take five bytes. For
        // 300 the loop writes 0xAC (the low seven bits, 44, plus the continuation bit) and then
        // 0x02.
        int rest = value;

        for (;;) {
            int bits = rest >>> 7;

            if (bits == 0) {
                output.writeByte((byte) (rest & 0x7f));
                return;
            }

            output.writeByte((byte) (rest & 0x7f | 0x80));
            rest = bits;
        }
    }

    /** Write a signed int as a varint. */
    public static void writeSignedVarint(ByteSink output, int value) {
        // Stops once the unwritten bits are all copies of the sign and bit 6 of the byte being
        // written matches that sign, so a reader that sign-extends from bit 6 gets the value back.
        // For -1 the single byte 0x7F is enough; 64 needs 0xC0 then 0x00, because a lone 0x40
        // would read back as -64.
        int rest = value >> 7;
        int sign = (value & 0x80000000) == 0 ? 0 : -1;
        boolean more = true;

        while (more) {
            more = ! (rest == sign  && (rest & 1) == ( (value >> 6) & 1));
            output.writeByte((byte) (value & 0x7f | (more ? 0x80 : 0x00 )) );
            value = rest;
            rest >>= 7;
        }
    }

    /** Compute the number of bytes that would be written as an unsigned varint. */
    public static int varintSize(int value) {
        // Counts the seven-bit groups above the first, mirroring writeVarint: 0 and 127 give 1,
        // 300 gives 2 and any negative int gives 5.
        int rest = value >>> 7;
        int size = 0;

        while (rest != 0) {
            size++;
            rest >>>= 7;
        }

        return size + 1;
    }

}
