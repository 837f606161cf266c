/*
 * Plain holder for the two file flags that readPolicy sets from app metadata.
 */
package com.garsadex.sec.providerhook;

public class ProviderPolicy {
    public boolean fileCryptoEnabled;
    public boolean fileSeparateEnabled;
}
