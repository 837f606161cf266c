package com.garsadex.vpn.client.silentlogin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder side of ISilentLoginManager, and asInterface, which gives the caller a proxy to the
 * service bound in another process.
 */
public abstract class SilentLoginStub extends Binder implements ISilentLoginManager {

    static final int TRANSACTION_requestSilentLogin = IBinder.FIRST_CALL_TRANSACTION;

    public SilentLoginStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static ISilentLoginManager asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface local = obj.queryLocalInterface(DESCRIPTOR);
        if (local instanceof ISilentLoginManager) {
            return (ISilentLoginManager) local;
        }
        return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == TRANSACTION_requestSilentLogin) {
            data.enforceInterface(DESCRIPTOR);
            requestSilentLogin();
            reply.writeNoException();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements ISilentLoginManager {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void requestSilentLogin() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                remote.transact(TRANSACTION_requestSilentLogin, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
