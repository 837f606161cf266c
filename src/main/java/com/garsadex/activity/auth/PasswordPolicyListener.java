/*
 * Told when a password-policy fetch starts and when its raw response arrives.
 */
package com.garsadex.activity.auth;

public interface PasswordPolicyListener
{
    public void onStart(PasswordPolicyTask task);
    public void onResult(PasswordPolicyTask task, String response);
}
