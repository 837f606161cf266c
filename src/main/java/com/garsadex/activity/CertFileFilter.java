package com.garsadex.activity;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * 证书文件(PKCS#12: .p12/.pfx)
 */
public class CertFileFilter implements FileFilter {
    final Object owner;

    public CertFileFilter(Object owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return file.isFile() && (name.endsWith(".p12") || name.endsWith(".pfx"));
    }
}
