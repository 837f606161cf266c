/*
 * Holds the lazily created SystemClipboardHookV29 singleton; class initialization runs its
 * registering constructor once.
 */
package com.garsadex.sec.clipboard;

class SystemClipboardHookV29Holder {
    static final SystemClipboardHookV29 instance = new SystemClipboardHookV29();
}
