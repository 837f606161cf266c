/*
 * Static helpers that read a whole stream or file into a String and close streams, zip files,
 * readers and cursors while discarding close errors. readStream passes read failures to its caller
 * and leaves the input open. readFileToString logs failures, returns null, and closes both of its
 * streams itself.
 */
package com.garsadex.ssl.vpn.common;

import android.database.Cursor;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.zip.ZipFile;

public final class IoUtils {
    /**
     * Copies until read returns a non-positive count, then decodes with the named charset; an
     * unknown encoding name throws UnsupportedEncodingException, and the caller still owns input
     * and must close it.
     */
    public static String readStream(InputStream input, String encoding) throws IOException {
        ByteArrayOutputStream output = null;
        byte[] buffer = new byte[4096];

        try {
            output = new ByteArrayOutputStream(4096);

            int readnum;
            while ((readnum = input.read(buffer)) > 0) {
                output.write(buffer, 0, readnum);
            }

            return output.toString(encoding);
        } finally {
            IoUtils.closeQuietly(output);
        }
    }

    /**
     * Decodes with the platform default charset through output.toString(), unlike readStream. A
     * null file, or any IOException such as a missing file, is logged and gives null. The finally
     * block still runs with null streams, which closeQuietly ignores.
     */
    public static String readFileToString(File file) {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream output = null;
        FileInputStream input = null;

        try {
            if (file == null) {
                Log.error("IOUtils", "readFileToString failed!File is null");
                return null;
            }

            input = new FileInputStream(file);
            output = new ByteArrayOutputStream(2048);

            int readnum;
            while ((readnum = input.read(buffer)) > 0) {
                output.write(buffer, 0, readnum);
            }

            return output.toString();
        } catch (IOException exp) {
            Log.error("IOUtils", "readFileContent failed: " + file.getAbsolutePath(), exp);
            return null;
        } finally {
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(input);
        }
    }

    /**
     * Each overload skips null and swallows close failures, so it can sit in a finally block
     * without replacing the exception already in flight.
     */
    public static void closeQuietly(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignore) {
        }
    }

    public static void closeQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ignore) {
        }
    }

    public static void closeQuietly(ZipFile input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignore) {
        }
    }

    public static void closeQuietly(Reader input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * Catches Exception rather than IOException because Cursor.close declares no checked
     * exception, so a catch of IOException alone would not compile.
     */
    public static void closeQuietly(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ignore) {
        }
    }

}
