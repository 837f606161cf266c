/*
 * Runs two-step pattern setup on a LockPageView. A first pattern of at least 4 dots is stored as a
 * string in lastMessage, and the same pattern must then be drawn again before it goes to
 * submitListener. failedAttempts serves as the step flag: 0 means first entry and any other value
 * means confirming; DelayedUnlockHandler sets it to 1 and ResetClickListener sets it back to 0.
 */
package com.garsadex.activitylock.view;

import android.graphics.Color;
import android.view.View;

import com.garsadex.ssl.vpn.common.EmmErrorLog;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.ThemeColors;

import java.util.List;

class PatternEntryListener implements PatternListener {
    final LockPageView view;

    PatternEntryListener(final LockPageView view) {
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
        view.statusText.setTextColor(Color.WHITE);
    }

    @Override
    public void onPatternDetected(List pattern) {
        // Short patterns are rejected in either step without touching failedAttempts or
        // lastMessage, so the user stays on the same step.
        if (pattern.size() < 4) {
            view.statusText.setText(LocaleResources.resources.patternTooShortHint);
            view.statusText.setTextColor(ThemeColors.RED_ALT);
            view.patternView.setDisplayMode(DisplayMode.Wrong);
            return;
        }

        if (view.failedAttempts == 0) {
            // first entry: remember the pattern and wait for confirmation
            view.lastMessage = PatternUtils.patternToString(pattern);
            view.patternView.setDisplayMode(DisplayMode.Correct);

            // Input stays off until the grid is re-enabled, which DelayedUnlockHandler does when
            // it switches the page to the confirm step.
            view.patternView.setEnabled(false);
            view.scheduleReset();
        } else {
            String stringPattern = PatternUtils.patternToString(pattern);
            if (!view.lastMessage.equals(stringPattern)) {
                // Mismatch

                view.statusText.setText(LocaleResources.resources.patternMismatchHint);
                view.statusText.setTextColor(ThemeColors.RED_ALT);
                view.patternView.setDisplayMode(DisplayMode.Wrong);
                // On a mismatch the stored first pattern and failedAttempts are kept and
                // primaryButton is shown, so the next pattern drawn is again checked against the
                // first one.
                view.primaryButton.setVisibility(View.VISIBLE);
                EmmErrorLog.logEmmError(6916, "pattern mismatch");
                return;
            }

            view.statusText.setText(LocaleResources.resources.patternRecordedHint);
            view.statusText.setTextColor(Color.WHITE);
            view.patternView.setDisplayMode(DisplayMode.Correct);
            EmmErrorLog.logEmmError(6915, "pattern recored");

            if (view.submitListener != null) {
                view.submitListener.onPatternSaved(view.lastMessage);
            }
        }
    }
}
