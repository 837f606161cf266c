/*
 * Single-method callback that receives an int status.
 */
package com.garsadex.classloaderhook;

public interface StatusListener {
    void onStatus(int status);
}
