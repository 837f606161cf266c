package com.garsadex.auth;

/**
 * {@link AuthListener}的空实现，子类只覆盖关心的回调
 */
public abstract class AuthCallback implements AuthListener {

    @Override
    public boolean onInitFailed(AuthManager m) {
        return false;
    }

    @Override
    public boolean onInitSuccess(AuthManager m) {
        return false;
    }

    @Override
    public boolean onAuthFailed(int errorCode, String errorMessage, AuthManager m) {
        return false;
    }

    @Override
    public boolean onAuthSuccess(int errorCode, String errorMessage, AuthManager m) {
        return false;
    }

    @Override
    public boolean onLogoutFinished(AuthManager m) {
        return false;
    }

    @Override
    public boolean onSessionClosed(AuthManager m) {
        return false;
    }
}
