/*
 * Single-method callback that receives a saved pattern in string form.
 */
package com.garsadex.activitylock.view;

public interface PatternSavedCallback {
    void onPatternSaved(String afterMade);
}
