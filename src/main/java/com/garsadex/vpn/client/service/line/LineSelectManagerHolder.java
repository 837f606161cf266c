/*
 * Holds the single LineSelectManager, built when getInstance first loads this class.
 */
package com.garsadex.vpn.client.service.line;

class LineSelectManagerHolder {
    static final LineSelectManager instance = new LineSelectManager();
}
