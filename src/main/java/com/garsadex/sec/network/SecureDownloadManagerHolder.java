/*
 * Holds the single SecureDownloadManager, created when this class loads.
 */
package com.garsadex.sec.network;

class SecureDownloadManagerHolder {
    static final SecureDownloadManager instance = new SecureDownloadManager();
}
