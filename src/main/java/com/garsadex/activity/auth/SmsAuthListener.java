/*
 * Auth dialog listener that can also be asked to send a fresh SMS code.
 */
package com.garsadex.activity.auth;

public interface SmsAuthListener extends AuthEventListener
{
    public void onSmsCodeRequested(SmsAuthView view);
}
