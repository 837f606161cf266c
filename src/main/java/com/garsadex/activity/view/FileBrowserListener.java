/*
 * Callbacks from the file browser: leaving it, or choosing a file.
 */
package com.garsadex.activity.view;

import java.io.File;

public interface FileBrowserListener {
    void onBackRequested();

    void onFileSelected(File file);
}
