/*
 * Callbacks for one pattern gesture: start, progress with the partial list, clearing, and
 * completion with the full list.
 */
package com.garsadex.activitylock.view;

import java.util.List;

public interface PatternListener {

    void onPatternStart();

    void onPatternDetected(List pattern);

    void onPatternCleared();

    void onPatternProgress(List pattern);
}
