/*
 * Pattern listener that passes each completed pattern, of any length and without confirmation, to
 * the page's submitListener as the string from PatternUtils.patternToString. Start, progress and
 * clear events are ignored, and nothing happens while submitListener is null.
 */
package com.garsadex.activitylock.view;

import java.util.List;

class PatternSaveListener implements PatternListener {
    final LockPageView view;

    PatternSaveListener(LockPageView view) {
        this.view = view;
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternProgress(List pattern) {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternDetected(List pattern) {
        if (view.submitListener != null) {
            String stringPattern = PatternUtils.patternToString(pattern);

            view.submitListener.onPatternSaved(stringPattern);
        }
    }
}
