package com.garsadex.sso;

import android.text.TextUtils;

import com.garsadex.awork.WorkConfig;

/**
 * 用户帐号信息：用户名、密码和帐号ID
 */
public final class AuthInfo {

    private final String user;
    private final String password;
    private final String accountId;

    private AuthInfo(String user, String password, String accountId) {
        this.user = user;
        this.password = password;
        this.accountId = accountId;
    }

    public static AuthInfo create(String user, String password, String accountId) {
        return new AuthInfo(user, password, accountId);
    }

    /**
     * 当前帐号信息，从aWork获取，获取不到时为null
     */
    public static AuthInfo get() {
        return WorkConfig.getInstance().getAuthInfo();
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthInfo)) {
            return false;
        }
        AuthInfo other = (AuthInfo) o;
        return TextUtils.equals(user, other.user)
                && TextUtils.equals(password, other.password)
                && TextUtils.equals(accountId, other.accountId);
    }

    @Override
    public int hashCode() {
        int h = user == null ? 0 : user.hashCode();
        h = h * 31 + (password == null ? 0 : password.hashCode());
        return h * 31 + (accountId == null ? 0 : accountId.hashCode());
    }
}
