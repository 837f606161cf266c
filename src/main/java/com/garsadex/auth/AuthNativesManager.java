package com.garsadex.auth;

/**
 * 认证相关的本地方法（库 sauth_forward）
 */
public class AuthNativesManager {

    private static final AuthNativesManager instance = new AuthNativesManager();

    static {
        System.loadLibrary("sauth_forward");
    }

    public static AuthNativesManager getInstance() {
        return instance;
    }

    /** 请求授权检查 */
    public native void nRequetAuthorCheck();

    /** 加密设备ID */
    public native String nEncryptoMobileId(String id);

    /** 认证类型是否满足认证等级 */
    public static native boolean nIsFitAuth(int authType, int authRank);
}
