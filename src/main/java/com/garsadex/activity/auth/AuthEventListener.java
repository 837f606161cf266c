package com.garsadex.activity.auth;

public interface AuthEventListener
{
    public void onDialogShown(AuthDlgView view);
    public void onDialogDismissed(AuthDlgView view);
}
