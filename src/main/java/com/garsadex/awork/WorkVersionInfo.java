/*
 * Reads a single version number from a Bundle and falls back to 0 when the key is absent.
 */
package com.garsadex.awork;

import android.os.Bundle;

public class WorkVersionInfo {

    /**
     * 活动锁版本
     */
    public final int activityLockVersion;

    public WorkVersionInfo(Bundle data){
        this.activityLockVersion = data.getInt("key.int.activity_lock_version", 0);
    }

    @Override
    public String toString(){
        return String.format("{activityLockVersion=%d}", activityLockVersion);
    }
}
