package com.garsadex.auth;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * 认证配置：配置的认证类型、禁止登录的认证类型、是否允许SSO录制。
 * start() 从 auth.properties 读取。
 */
public class AuthConfigManager {

    private static final String TAG = "AuthConfigManager";

    private static final AuthConfigManager instance = new AuthConfigManager();

    private int authType = 0;
    private String forbiddenAuthTypes = "";
    private boolean ssoRecordAllowed = true;

    public static AuthConfigManager getInstance() {
        return instance;
    }

    public void start() {
        Properties p = new Properties();
        try (InputStream in = AuthConfigManager.class.getClassLoader().getResourceAsStream("auth.properties")) {
            if (in == null) {
                Log.warn(TAG, "auth.properties not found");
                return;
            }
            p.load(in);
            authType = Integer.parseInt(p.getProperty("auth-type", "0").trim());
            forbiddenAuthTypes = p.getProperty("login-forbidden-auth-types", "").trim();
            ssoRecordAllowed = Boolean.parseBoolean(p.getProperty("sso-record-allowed", "true").trim());
        } catch (Exception e) {
            Log.error(TAG, "load auth.properties failed", e);
        }
    }

    public int getAuthType() {
        return authType;
    }

    public boolean isLoginForbidden(int authType) {
        for (String t : forbiddenAuthTypes.split(",")) {
            if (t.trim().equals(String.valueOf(authType))) {
                return true;
            }
        }
        return false;
    }

    public boolean isSsoRecordAllowed() {
        return ssoRecordAllowed;
    }
}
