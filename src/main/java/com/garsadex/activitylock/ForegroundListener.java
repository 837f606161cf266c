/*
 * Callback pair that ForegroundTracker calls on foreground and background changes.
 */
package com.garsadex.activitylock;

public interface ForegroundListener {
    void onForeground();
    void onBackground();
}
