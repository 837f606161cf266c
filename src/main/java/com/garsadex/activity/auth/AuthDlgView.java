/*
 * Auth dialog operations offered to its listener: set the cancel caption and tips, read or clear
 * the input, hide the keyboard.
 */
package com.garsadex.activity.auth;

public interface AuthDlgView
{
    public abstract void setCancelCaption(String caption);
    public abstract void setTips(String msg);
    public abstract String getInputText();
    public abstract void hideKeyboard();
    public abstract void clearInput();
}
