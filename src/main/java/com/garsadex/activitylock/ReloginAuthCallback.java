/*
 * Drives a background re-login on an AuthManager after the session becomes invalid. Each failure,
 * and a finished logout, unregisters this callback and schedules relogin: the session file is
 * deleted at once, and relogin runs later through ReloginTask on this handler. Auth success
 * instead clears the VPN auth info, clears the pending flag and starts the resource timer. relogin
 * chooses what to show from the current top activity.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.garsadex.activity.BaseAuthActivity;
import com.garsadex.activity.EasyappUtilNonTransparent;
import com.garsadex.auth.AuthCallback;
import com.garsadex.auth.AuthManager;
import com.garsadex.auth.SessionManager;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.VpnAuthenticator;
import com.garsadex.ssl.vpn.common.EmmErrorLog;
import com.garsadex.ssl.vpn.common.LocaleResources;

public class ReloginAuthCallback extends AuthCallback {
    private final AuthManager authSession;
    /**
     * Bound to the looper of the thread that creates the callback, so the delayed relogin runs
     * there.
     */
    private final Handler handler = new Handler();

    public ReloginAuthCallback(AuthManager authSession) {
        this.authSession = authSession;
    }

    @Override
    public boolean onInitFailed(AuthManager session) {
        session.removeListener(this);
        // Delays are in milliseconds: failures wait 500, and a finished logout waits 100.
        scheduleRelogin(500);
        return true;
    }

    @Override
    public boolean onInitSuccess(AuthManager session) {
        // When vpnLogin reports false, the callback unregisters and schedules relogin itself.
        if (!session.getVpnSession().vpnLogin(19)) {
            Log.info("EasyApp.BgAuth", "call share login failed");
            session.removeListener(this);
            scheduleRelogin(500);
        }
        Log.info("EasyApp.BgAuth", "call share login success");
        return true;
    }

    @Override
    public boolean onAuthFailed(int errorCode, String errorMsg, AuthManager session) {
        Log.info("EasyApp.BgAuth", "onAuthFailed");
        session.removeListener(this);
        scheduleRelogin(500);
        return true;
    }

    @Override
    public boolean onAuthSuccess(int relogin, String resMsg, AuthManager session) {
        Log.info("EasyApp.BgAuth", "onAuthSuccess");
        VpnAuthenticator vpnSession = session.getVpnSession();
        vpnSession.clearAuthInfo();
        session.removeListener(this);
        session.setAuthPending(false);
        // Resource polling starts only after background auth succeeds.
        LockConfigManager.getInstance().startTimer();
        EmmErrorLog.logEmmError(6928, "background session auth passed");
        return true;
    }

    @Override
    public boolean onLogoutFinished(AuthManager session) {
        Log.info("EasyApp.BgAuth", "Logout success");
        VpnAuthenticator vpnSession = session.getVpnSession();
        vpnSession.markLoggedOut();
        session.removeListener(this);
        scheduleRelogin(100);
        return true;
    }

    /**
     * Public so ReloginListener can use it when logout cannot be started; only the relogin call is
     * delayed.
     */
    public void scheduleRelogin(int delay) {
        SessionManager.deleteSessionFile();
        handler.postDelayed(new ReloginTask(this), delay);
    }

    /**
     * Runs on this handler's thread through ReloginTask.
     */
    final void relogin() {
        Activity topActivity = ActivityMonitor.getInstance().getCurrentActivity();
        Log.info("EasyApp.BgAuth", "topActivity = " + topActivity);
        if (topActivity == null) {
            // the pending flag stays set: LifecycleCallback starts the relogin on it when an activity resumes
            Log.info("EasyApp.BgAuth", "wait until go into foreground, then relogin");
            return;
        }
        // Cleared only once an activity is there to show the prompt.
        authSession.setAuthPending(false);
        // LockActivity shows its own retry, a BaseAuthActivity is left as it is, and any other
        // activity gets a toast plus the reason screen.
        if (topActivity instanceof LockActivity) {
            ((LockActivity)topActivity).promptRetry();
        } else if (topActivity instanceof BaseAuthActivity) {
            // an auth screen is already showing
        } else {
            showReloginPrompt(topActivity);
        }
    }

    private void showReloginPrompt(Activity topActivity) {
        Toast.makeText(topActivity, LocaleResources.resources.reloginPrompt, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(topActivity, EasyappUtilNonTransparent.class);
        intent.putExtra("EasyApp.ShowMeReason", 1);
        // SINGLE_TOP reuses the target screen if it is already on top instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
        topActivity.startActivity(intent);
    }
}
