package com.garsadex.activity.view;

import com.garsadex.activity.CertFileFilter;

import java.io.File;
import java.io.FileFilter;

/** 文件浏览: 显示非隐藏目录与证书文件 */
class FileBrowserFilter implements FileFilter {
    final FileBrowserAdapter adapter;
    final FileBrowserView browser;

    FileBrowserFilter(FileBrowserAdapter fileBrowserAdapter, FileBrowserView fileBrowserView) {
        this.adapter = fileBrowserAdapter;
        this.browser = fileBrowserView;
    }

    @Override
    public boolean accept(File file) {
        if (file.isHidden()) {
            return false;
        }
        return file.isDirectory() || new CertFileFilter(this).accept(file);
    }
}
