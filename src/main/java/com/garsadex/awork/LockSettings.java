package com.garsadex.awork;

/**
 * aWork返回的手势锁信息：密码、最大失败次数和已失败次数
 */
public class LockSettings {

    private final String password;

    private final int maxFailedTimes;

    private final int failedTimes;

    public LockSettings(String password, int maxFailedTimes, int failedTimes) {
        this.password = password;
        this.maxFailedTimes = maxFailedTimes;
        this.failedTimes = failedTimes;
    }

    public String getPassword() {
        return password;
    }

    public int getMaxFailedTimes() {
        return maxFailedTimes;
    }

    public int getFailedTimes() {
        return failedTimes;
    }
}
