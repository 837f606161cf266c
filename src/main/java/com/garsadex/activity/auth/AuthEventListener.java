/*
 * Receives submit and cancel from an auth dialog, which is passed in for follow-up calls.
 */
package com.garsadex.activity.auth;

public interface AuthEventListener
{
    public void onCodeSubmitted(AuthDlgView view);
    public void onCodeCancelled(AuthDlgView view);
}
