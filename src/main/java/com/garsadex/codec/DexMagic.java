/*
 * Maps a numeric API level to the eight-character dex header magic: the text dex, a newline, a
 * three-digit format version and a NUL terminator.
 */
package com.garsadex.codec;

/**
 * Builds the dex file magic for a given API level.
 */
public final class DexMagic {

    /**
     * Thresholds are checked from highest to lowest, so the first match wins: 28 and above gives
     * 039, 26 to 27 gives 038, 24 to 25 gives 037, and anything lower, including zero or
     * negatives, gives 035; for example 27 yields dex, newline, 038, NUL.
     */
    public static String magicForVersion(int dalvikVersion) {
        String dexMajorVersion;
        if (dalvikVersion >= 28) {
            dexMajorVersion = "039";
        } else if (dalvikVersion >= 28) {
            dexMajorVersion = "039";
        } else if (dalvikVersion >= 26) {
            dexMajorVersion = "038";
        } else if (dalvikVersion >= 24) {
            dexMajorVersion = "037";
        } else  {
            dexMajorVersion = "035";
        }
        return "dex\n" + dexMajorVersion + "\0";
    }
}
