/*
 * Click handler that restarts pattern setup. Setting failedAttempts to 0 makes
 * PatternEntryListener treat the next pattern as a first entry; the grid and hint are then reset,
 * and the clicked button hides itself.
 */
package com.garsadex.activitylock.view;

import android.graphics.Color;
import android.view.View;

import com.garsadex.ssl.vpn.common.LocaleResources;

class ResetClickListener implements View.OnClickListener {
    final LockPageView view;

    ResetClickListener(final LockPageView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.failedAttempts = 0;
        view.patternView.clearPattern();
        view.statusText.setText(LocaleResources.resources.drawPatternHint);
        view.statusText.setTextColor(Color.WHITE);
        v.setVisibility(View.INVISIBLE);
    }

}
