/*
 * Ordered crypto versions, each carrying an int from 0 (NONE) to 3 (VMAX).
 */
package com.garsadex.ssl.safeapp;

public enum CryptoVersion {
    NONE(0),
    V1(1),
    V2(2),
    VMAX(3);

    int value;
    CryptoVersion(int v) { this.value = v; }
}
