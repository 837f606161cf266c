package com.garsadex.vpn.client.service.storage.config;

import android.content.Context;

import com.garsadex.vpn.client.service.log.SafeLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Configuration files (emmconf.data, localCommunicationInfo.data...) kept in the app's
 * .garsadex/conf folder, read as UTF-8 text.
 */
public final class SharedConfig {

    private static final String TAG = "SharedConfig";

    private static File sConfDir;

    private SharedConfig() {
    }

    public static synchronized void init(Context context) {
        if (sConfDir == null) {
            sConfDir = confDir(context);
        }
    }

    /**
     * @return the text of the named file, or null when it is missing or unreadable
     */
    public static String read(Context context, String name) {
        File file = new File(getDir(context), name);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            SafeLog.error(TAG, "read " + name + " failed", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * @return when the named file was last changed, 0 when it is missing
     */
    public static long getLastModified(Context context, String name) {
        return new File(getDir(context), name).lastModified();
    }

    private static synchronized File getDir(Context context) {
        if (sConfDir == null) {
            sConfDir = confDir(context);
        }
        return sConfDir;
    }

    private static File confDir(Context context) {
        return new File(context.getFilesDir().getParentFile(), ".garsadex/conf");
    }
}
