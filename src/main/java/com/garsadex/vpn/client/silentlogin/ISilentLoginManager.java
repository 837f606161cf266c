package com.garsadex.vpn.client.silentlogin;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * aWork's silent-login service: asks aWork to log in again without showing anything.
 */
public interface ISilentLoginManager extends IInterface {

    String DESCRIPTOR = "com.garsadex.vpn.client.silentlogin.ISilentLoginManager";

    void requestSilentLogin() throws RemoteException;
}
