/*
 * Declares one execute method that takes nothing and returns nothing, for callers to implement and
 * run.
 */
package com.garsadex.ssl.vpn.common;

public interface Callback {
    void execute();
}
