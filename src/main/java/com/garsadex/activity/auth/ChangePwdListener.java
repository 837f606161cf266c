/*
 * Told when a password-change task starts and when it delivers its result.
 */
package com.garsadex.activity.auth;

public interface ChangePwdListener
{
    public void onStart(ChangePwdTask task);
    public void onResult(ChangePwdTask task, ChangePwdResult result);
}
