package com.garsadex.auth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.activity.ToastQueue;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.VpnAuthenticator;

final class AuthorMessageHandler extends Handler {
    
    public AuthorMessageHandler(AuthorManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            handleTimerCheck(msg.arg1);
            break;
        case 1:
            dispatchLineMessage(msg.arg1);
            break;
        default:
            Log.error("AuthorManager", "unkown msg check message");
            break;
        }
    }
    
    // Handles the result of line selection: sets the login parameters on success,
    // selects the line again after one minute on failure.
    public void dispatchLineMessage(int arg1) {
        switch (arg1) {
        case 0:
            VpnAuthenticator client = manager.authManager.getVpnSession();
            client.setLoginParam(AuthKeys.USER_NAME, String.valueOf(manager.loginInfo.getUser()));
            client.setLoginParam(AuthKeys.PASSWORD, String.valueOf(manager.password));
            client.setLoginParam(AuthKeys.TOKEN_CODE, String.valueOf(manager.token));
            manager.reportLoginResult();
            break;
        case 1:
            new Handler().postDelayed(new ReselectLineTask(this), 60 * 1000);
            break;
        default:
            Log.error("AuthorManager", "unkow select line check message");
            break;
        }
    }
    
    // Handle result of authorization check, shortening the check interval when
    // a network error occurs, restoring it afterwards,
    // finishing the check and showing toasts as necessary.
    public void handleTimerCheck(int errcode) {
        Log.info("AuthorManager", "handle author timer check = " + errcode);
        String errmsg = manager.messageFor(errcode);
        // Whether the check timer is cancelled and the check finished; this is the case
        // for every result not handled below.
        boolean doLogout = true, netErr = false;
        switch (errcode) {
        case -100:
            doLogout = false;
            break;
        case 1:
            manager.loggedOut = false;
            doLogout = false;
            break;
        case -5:
            doLogout = false;
            break;
        case -4:
            netErr = true;
            Log.error("AuthorManager", "author timer check have network error");
            if (!manager.shortIntervalActive) {
                Log.error("AuthorManager", "short timer interval check to 60000");
                manager.timer.restart(60000L, 60000L);
                manager.shortIntervalActive = true;
            }
            doLogout = false;
            break;
        default:
            break;
        }
        if (manager.shortIntervalActive && !netErr) {
            manager.timer.restart(manager.timerInterval, manager.timerInterval);
            manager.shortIntervalActive = false;
        }
        if (!TextUtils.isEmpty(errmsg))
            ToastQueue.getInstance().show(manager.context, errmsg, 2000L);
        if (doLogout) {
            manager.timer.stop();
            manager.onCheckFinished();
        }
    }
    
    final AuthorManager manager;
}
