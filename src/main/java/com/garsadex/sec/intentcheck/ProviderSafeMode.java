package com.garsadex.sec.intentcheck;

/**
 * Which safe component a process or an intent belongs to. The ordinal travels in
 * DisallowShareActivity's "extra_safe_component_type" extra.
 */
public enum ProviderSafeMode {
    NONE, SAFE_MEDIA_SERVICE, SAFE_DOWNLOADS
}
