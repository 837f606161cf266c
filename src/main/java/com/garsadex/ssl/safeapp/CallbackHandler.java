/*
 * Turns the Messages posted by GarsadexAuthForward and SmsRegetThread into delegate calls on the
 * looper it is given. Each delegate is read when its message is handled, so a delegate cleared in
 * between means that message is dropped.
 */
package com.garsadex.ssl.safeapp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.auth.LoginResult;
import com.garsadex.bugreport.easyapp.logger.Log;

class CallbackHandler extends Handler {
    final GarsadexAuthForward forward;

    public CallbackHandler(GarsadexAuthForward forward, Looper looper) {
        super(looper);
        this.forward = forward;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes match the MSG_ constants: 1 auth result, 2 random code, 3 relogin, 4 SMS reget;
        // any other code is ignored.
        switch (msg.what) {
            case 1:
                Log.debug("CallbackHandler", "msg vpn result is " + msg.arg1 + ", authType is " + msg.arg2);
                if (forward.mDelegate != null) {
                    forward.mDelegate.onAuthEvent(msg.arg1, msg.arg2,
                                              (LoginResult) msg.obj);
                }
                break;
            case 3:
                Log.debug("CallbackHandler", "relogin callback = " + forward.mReloginDelegate);
                if (forward.mReloginDelegate != null) {
                    forward.mReloginDelegate.onRelogin();
                }
                break;
            case 2:
                Log.debug("CallbackHandler", "msg vpn rndcode callback, data is " + msg.obj);
                if (forward.mRandCodeDelegate != null) {
                    forward.mRandCodeDelegate.onData((byte[]) msg.obj);
                }
                break;
            case 4:
                Log.debug("CallbackHandler", "sms reget result: " + msg.arg1);
                // arg1 holds the return value of nRegetSmsCode, passed on as the status.
                if (forward.mDelegate != null) {
                    forward.mDelegate.onStatusChanged(msg.arg1);
                }
                break;
        }
    }
}
