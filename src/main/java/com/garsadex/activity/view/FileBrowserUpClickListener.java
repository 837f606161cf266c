/*
 * On click, asks the file browser's listener to go back when one is registered; with no listener
 * the tap does nothing.
 */
package com.garsadex.activity.view;

import android.view.View;

class FileBrowserUpClickListener implements View.OnClickListener {
    final FileBrowserView browser;

    FileBrowserUpClickListener(FileBrowserView fileBrowserView) {
        this.browser = fileBrowserView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.browser.browserListener != null) {
            this.browser.browserListener.onBackRequested();
        }
    }
}
