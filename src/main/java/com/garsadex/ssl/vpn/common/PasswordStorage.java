/*
 * Persists one set of login details (auto-login flag, username and password) to a single file and
 * reads it back. save builds a small XML document, encrypts it with
 * VersionUtils.encrypt and overwrites the file, using the string from
 * SignatureUtils.getSignatureMd5 as the key. loadPassword reverses these steps with decrypt
 * and XmlToMapParser.parse2, then returns the inner map of elements. All three public methods find
 * the file through getPasswordFilePath, which also creates the directory as a side effect.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PasswordStorage {
    public static String TAG = "EasyappUtil";

    public static boolean save(Context mContext, boolean autoLogin, String username, String password) {
        FileOutputStream passwordStream = null;
        Log.debug(TAG, "Saving Password");
        try {
            if (mContext == null) {
                Log.error(TAG, "context is null!");
                return false;
            }

            // An empty username is rejected, but an empty password is accepted and stored.
            if (username == null || password == null || username.length() <= 0) {
                Log.error(TAG, "username or password null!");
                return false;
            }

            // The flag is stored as the text 1 or 0 inside private_autologin.
            String autoLoginString = "0";
            if (autoLogin) {
                autoLoginString = "1";
            }

            String fileName = getPasswordFilePath(mContext);
            // Values are XML-escaped before concatenation, so loadPassword can parse them back
            // even when they contain markup characters.
            String fileContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "\n<private_login_info>" + "\n<private_autologin>" + autoLoginString + "</private_autologin>"
                    + "\n<private_username>" + XmlToMapParser.escape(username) + "</private_username>" + "\n<private_password>" + XmlToMapParser.escape(password)
                    + "</private_password>" + "\n</private_login_info>";

            byte[] res = fileContent.getBytes(java.nio.charset.Charset.defaultCharset());

            // loadPassword derives its key the same way, so both directions depend on this value
            // being unchanged.
            String mSignature = SignatureUtils.getSignatureMd5(mContext);
            res = VersionUtils.encrypt(res, mSignature);
            if (res == null) {
                Log.error(TAG, "Encrypt failed :" + fileName);
                return false;
            }

            // append is false, so each save replaces any earlier contents of the file.
            passwordStream = new FileOutputStream(fileName, false);
            passwordStream.write(res);

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (passwordStream != null) {
                try {
                    passwordStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 加载用户信息
     *
     * @param mContext 上下文
     * @return 返回用户信息，自动登录标志和用户名不为空时才成功，否则返回null
     */
    public static Map loadPassword(Context mContext) {
        FileInputStream passwordStream = null;

        try {
            String fileName = getPasswordFilePath(mContext);

            File file = new File(fileName);
            if (!file.exists()) {
                Log.error(TAG, "Load " + fileName + "failed!");
                return null;
            }

            Map privateInfoMap = new HashMap();;
            passwordStream = new FileInputStream(fileName);
            // The buffer is sized from available() and filled by a single read. An empty file
            // gives a zero-length buffer and a read count of 0, and so a null result.
            byte[] res = new byte[passwordStream.available()];

            int readCount = passwordStream.read(res);
            if (readCount <= 0) {
                Log.error(TAG, "Read use and pass  file failed! " + fileName);
                return null;
            }

            String mSignature = SignatureUtils.getSignatureMd5(mContext);
            res = VersionUtils.decrypt(res,mSignature);
            if (res == null) {
                Log.error(TAG, "Decrypt failed :" + fileName);
                return null;
            }

            String myString = new String(res, java.nio.charset.Charset.defaultCharset());
            // The parsed map must hold private_login_info as a nested map, matching the root
            // element that save writes.
            privateInfoMap = (HashMap) XmlToMapParser.parse2(myString);
            if (privateInfoMap == null) {
                Log.error(TAG, "parse xml string failed!");
                return null;
            }
            privateInfoMap = (HashMap) privateInfoMap.get("private_login_info");
            if (privateInfoMap == null) {
                Log.error(TAG, "private_login_info node not found!");
                return null;
            }

            Object autoLoginString = privateInfoMap.get("private_autologin");
            Object username = privateInfoMap.get("private_username");

            // A flag or username that is present but empty counts as a failed load.
            if ("".equals(autoLoginString) || "".equals(username)) {
                Log.error(TAG, "load user and password failed!");
                return null;
            }
            return privateInfoMap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (passwordStream != null) {
                try {
                    passwordStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // delete password file
    public static void clear(Context mContext) {
        Log.debug(TAG, "remove password file.");
        String fileName = getPasswordFilePath(mContext);
        File passwordFile = new File(fileName);

        if (passwordFile.exists()) {
            passwordFile.delete();
        }
    }

    private static String getPasswordFilePath(Context mContext) {
        // If something that is not a directory sits at this path, it is deleted and replaced by a
        // directory. When nothing exists yet, delete does nothing and mkdirs creates the
        // directory.
        File fileDir = new File(mContext.getFilesDir(), ".easyapp_directory");
        if (!fileDir.isDirectory()) {
            fileDir.delete();
            fileDir.mkdirs();
        }

        // Save, load and delete all resolve the file through this path, so changing the name here
        // would leave files written earlier unread.
        String filePath = fileDir.getAbsolutePath() + "/private_auth.info";
        return filePath;
    }

}
