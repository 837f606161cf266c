/*
 * Static file helpers that write a string to a file, copy one file into another, and check whether
 * /sdcard accepts new files. I/O errors are logged rather than thrown, so the write and copy
 * helpers never report a failure to their caller.
 */
package com.garsadex.ssl.vpn.utils;

import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
    /**
     * Writes data as the whole content of the file and creates any missing parent directories; a
     * null file or empty data is logged and nothing is written.
     */
    public static void writeStringToFile(File file, String data) {
        if (file == null) {
            Log.error("FileUtils", "makeStringToFile error! file is null");
            return;
        }

        if (TextUtils.isEmpty(data)) {
            Log.error("FileUtils", "makeStringToFile error! data is empty");
            return;
        }

        Log.info("FileUtils", "makeStringToFile...JsonPath:%s JsonData:%s",
                file.getAbsolutePath(), data);

        FileWriter writer = null;

        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            if (file.exists()) {
                file.createNewFile();
            }

            // FileWriter replaces any existing content and uses the platform's default charset.
            writer = new FileWriter(file);
            writer.write(data);
        } catch (IOException e) {
            Log.error("FileUtils", "makeStringToFile Error!,create Json file failed!", e);
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    Log.error("FileUtils", "makeStringToFile Error!,write Json file failed!", e);
                }
            }
        }
    }
    
    /**
     * Copies sourceFile byte for byte into targetFile, replacing its content; a missing source or
     * an unwritable target is logged and the method returns without copying.
     */
    public static void copy(File sourceFile, File targetFile) {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        byte[] b = new byte[1024];
        int len = -1;

        try {
            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
            // read returns -1 at end of stream; each write covers only the len bytes just read, so
            // a final 300-byte chunk does not copy stale bytes left from the previous read.
            while ((len = inBuff.read(b)) > -1) {
                outBuff.write(b, 0, len);
            }
            
            outBuff.flush();

        } catch (IOException e) {

            Log.error("FileUtils", "copyFile failed!", e);
        }

        finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            if (inBuff != null) {

                try {
                    inBuff.close();
                } catch (IOException e) {
                    Log.error("FileUtils", "copyFile failed!BufferedInputStream close failed!", e);
                }
            }

            if (outBuff != null) {
                try {
                    outBuff.close();
                } catch (IOException e) {
                    Log.error("FileUtils", "copyFile failed!BufferedOutputStream close failed!", e);
                }
            }

        }

    }
    
    /**
     * Checks write access to /sdcard by creating and deleting a hidden test file.
     * @return true if the test file could be created
     */
    public static boolean hasSdcardWritePermission() {
        
        // Math.random gives a name such as ".0.5372", hidden by its leading dot; the random part
        // keeps repeated checks from colliding.
        String tempName = String.format(".%s", String.valueOf(Math.random()));
        
        File file = new File("/sdcard", tempName);
        
        // On a name clash the method calls itself with a fresh random name rather than touching a
        // file that already exists.
        if (file.exists()) {
            Log.warn("FileUtils", "create random file already exists，detectExternalPermission again");
            return hasSdcardWritePermission();
        }
        
        try {
            // The result is false only when this throws; the boolean that createNewFile returns is
            // not consulted.
            file.createNewFile();
        } catch (IOException e) {
            Log.info("FileUtils", "create test file failed!", e);
            return false;
        }
        
        // The test file is removed straight away; a failed delete is only logged and does not
        // change the result.
        Log.info("FileUtils", "delete test file result:" + file.delete());
        
        return true;
    }
}
