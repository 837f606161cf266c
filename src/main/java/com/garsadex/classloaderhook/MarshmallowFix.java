package com.garsadex.classloaderhook;

/**
 * Fix applied by HookedApplication.attachBaseContext on API 23 and above. Nothing in the tree says
 * what it has to fix, so apply() changes nothing.
 */
final class MarshmallowFix {

    private MarshmallowFix() {
    }

    static void apply() {
    }
}
