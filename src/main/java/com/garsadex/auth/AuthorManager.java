package com.garsadex.auth;

import android.content.Context;
import android.os.Looper;

import com.garsadex.config.SafeConfigManager;
import com.garsadex.ssl.vpn.common.AppFrontMonitor;
import com.garsadex.ssl.vpn.common.RecordTimer;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.sso.AuthInfo;
import com.garsadex.vpn.client.service.line.LineSelectManager;
import com.garsadex.vpn.client.service.line.LineSelectResult;
import com.garsadex.vpn.client.service.line.SelectLineCallback;
import com.garsadex.vpn.client.service.line.TaskType;

/**
 * 授权检查：选路后设置帐号参数并请求授权检查，由定时器周期检查，
 * 检查结束时注销VPN并回到EasyApp界面。
 */
public class AuthorManager implements SelectLineCallback {

    AuthorManager() {
        handler = new AuthorMessageHandler(this, Looper.getMainLooper());
        AppFrontMonitor.getInstance().addFrontListener(new TimerStartCallback(this));
        AppFrontMonitor.getInstance().addBackListener(new TimerStopCallback(this));
    }

    // VPN登录成功后以该登录的帐号开始：定时器开始（应用在前台），选路后请求授权检查
    void start(Context context, AuthInfo loginInfo, String password, String token) {
        this.context = context;
        this.loginInfo = loginInfo;
        this.password = password;
        this.token = token;
        new TimerStartCallback(this).execute();
        selectLine();
    }

    // 选路，结果经 handler 的消息 1 处理（arg1: 0 成功，1 失败）
    void selectLine() {
        LineSelectManager.getInstance().startSelection(
                SafeConfigManager.getInstance().getConfig().vpnAddress, TaskType.CONNECT, this, null);
    }

    @Override
    public void onSelectLineSuccess(LineSelectResult selectedLine) {
        handler.obtainMessage(1, 0, 0).sendToTarget();
    }

    @Override
    public void onSelectLineFailed(int errCode) {
        handler.obtainMessage(1, 1, 0).sendToTarget();
    }

    // 登录参数已设置，请求授权检查
    void reportLoginResult() {
        AuthNativesManager.getInstance().nRequetAuthorCheck();
    }

    // 检查结果的提示：通过(1)和不注销的结果(-100, -5)不提示，-4 网络错误
    String messageFor(int errcode) {
        switch (errcode) {
        case 1:
        case -100:
        case -5:
            return null;
        case -4:
            return LocaleResources.resources.authNetError;
        default:
            return LocaleResources.resources.authCheckFailed;
        }
    }

    // 检查结束：注销并回到EasyApp界面
    void onCheckFinished() {
        if (inLogoutActivity) {
            return;
        }
        inLogoutActivity = true;
        handler.post(new AuthorLogoutTask(this));
    }

    final AuthManager authManager = AuthManager.getInstance();
    final RecordTimer timer = new RecordTimer();
    final AuthorMessageHandler handler;
    long timerInterval = 5 * 60 * 1000L;
    boolean shortIntervalActive = false;
    boolean loggedOut = false;
    boolean inLogoutActivity = false;
    Context context;
    AuthInfo loginInfo;
    String password;
    String token;
}
