/*
 * Auth dialog view that also controls the re-send button's enabled state and its timeout in
 * seconds.
 */
package com.garsadex.activity.auth;

public interface SmsAuthView extends AuthDlgView
{
    public void setRegetEnabled(boolean flag);
    public void setRegetTimeout(int secs);
}
