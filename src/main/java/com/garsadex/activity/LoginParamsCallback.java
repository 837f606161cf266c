package com.garsadex.activity;

/** Called when the cert-manage dialog returns credentials for a cert pick. */
public interface LoginParamsCallback {

    /**
     * Delivers the credentials after the user has entered the certificate
     * password.
     *
     * @param userName certificate path
     * @param password certificate password
     */
    public void onLoginParams(String userName, String password);
}
