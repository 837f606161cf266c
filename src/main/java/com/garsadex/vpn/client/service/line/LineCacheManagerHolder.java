/*
 * Holds the single LineCacheManager, built when getInstance first loads this class.
 */
package com.garsadex.vpn.client.service.line;

class LineCacheManagerHolder {
    static final LineCacheManager instance = new LineCacheManager();
}
