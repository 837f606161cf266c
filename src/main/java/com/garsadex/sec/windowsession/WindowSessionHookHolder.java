/*
 * Holds the single WindowSessionHook, created when this class loads.
 */
package com.garsadex.sec.windowsession;

class WindowSessionHookHolder {
    static final WindowSessionHook instance = new WindowSessionHook();
}
