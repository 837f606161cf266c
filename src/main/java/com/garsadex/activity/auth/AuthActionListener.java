/*
 * Callbacks for a password-change form: submit with the current and new password, or cancel.
 */
package com.garsadex.activity.auth;

public interface AuthActionListener
{
    public void onSubmit(String curPassword, String newPassword);
    public void onCancel();
}
