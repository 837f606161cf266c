/*
 * Holds the lazily created SystemClipboardHook singleton; class initialization runs its
 * registering constructor once.
 */
package com.garsadex.sec.clipboard;

class SystemClipboardHookHolder {
    static final SystemClipboardHook instance = new SystemClipboardHook();
}
