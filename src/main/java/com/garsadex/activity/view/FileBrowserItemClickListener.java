/*
 * Forwards a list item tap to the browser's openItem using the raw list position; the row id is
 * ignored.
 */
package com.garsadex.activity.view;

import android.view.View;
import android.widget.AdapterView;

class FileBrowserItemClickListener implements AdapterView.OnItemClickListener {
    final FileBrowserView browser;

    FileBrowserItemClickListener(FileBrowserView fileBrowserView) {
        this.browser = fileBrowserView;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.browser.openItem(i);
    }
}
