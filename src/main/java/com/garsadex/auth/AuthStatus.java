package com.garsadex.auth;

/**
 * 认证状态：后台重新认证是否挂起、认证是否完成、是否需要重新认证
 */
public class AuthStatus {

    private static final AuthStatus instance = new AuthStatus();

    public volatile boolean authPending = false;

    volatile boolean authFinished = false;

    volatile boolean authRequired = false;

    public static AuthStatus getInstance() {
        return instance;
    }

    public boolean isAuthFinished() {
        return authFinished;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }
}
