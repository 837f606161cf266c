package com.belvirex.hdcity.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belvirex.hdcity.util.AppUtils;
import com.belvirex.hdcity.util.HttpUtils;
import com.belvirex.hdcity.util.Message;

import org.json.JSONArray;

/**
 * 后台定时从服务器获取新消息，并以通知的形式显示
 */
public class MessageService extends Service {
    private static final String LAST_TIME_KEY = "msg-last-time";
    private static final long ERROR_RETRY_MILLIS = 5000;
    private static final Object lock = new Object();
    private static Checker checker;
    private static boolean inError = false;

    /**
     * 服务正在运行且最近一次获取消息失败时返回true
     */
    public static boolean isInError() {
        synchronized (lock) {
            return checker != null && inError;
        }
    }

    public static boolean isInChecking() {
        synchronized (lock) {
            return checker != null;
        }
    }

    /**
     * 停止获取消息，停止后在获取线程中执行onStopped（未在获取时立即执行）
     */
    public static void stopCheckingMsg(Runnable onStopped) {
        synchronized (lock) {
            if (checker != null) {
                checker.onStopped = onStopped;
                checker = null;
                inError = false;
                lock.notifyAll();
                return;
            }
        }
        if (onStopped != null) onStopped.run();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (AppUtils.getContext() == null) AppUtils.init(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            if (checker == null) {
                checker = new Checker();
                checker.start();
            } else {
                lock.notifyAll();  // 立即重新获取
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopCheckingMsg(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 获取一次消息，只有请求服务器失败时返回false
     */
    private static boolean checkMsg() {
        try {
            String token = AppUtils.getUserToken();
            if (token == null) return true;

            String since = AppUtils.getSysConfig(LAST_TIME_KEY);
            if (since == null) AppUtils.setSysConfig(LAST_TIME_KEY, since = String.valueOf(AppUtils.now()));
            String result = HttpUtils.request(AppUtils.getAppProp("url-get-msg", HttpUtils.encodeParam(token), since));
            if (result == null) return false;

            JSONArray msgs = new JSONArray(result);
            long lastTime = AppUtils.parseLong(since, 0);
            for (int i = 0; i < msgs.length(); i++) {
                Message msg = Message.fromJson(msgs.getJSONObject(i));
                AppUtils.notify(msg);
                lastTime = Math.max(lastTime, msg.getTime());
            }
            if (msgs.length() > 0) AppUtils.setSysConfig(LAST_TIME_KEY, lastTime);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return true;
    }

    private static class Checker extends Thread {
        private Runnable onStopped;

        @Override
        public void run() {
            while (true) {
                boolean ok = checkMsg();
                synchronized (lock) {
                    if (checker == this) {
                        inError = !ok;
                        int interval = AppUtils.getIntProp("check-msg-interval-seconds");
                        try {
                            lock.wait(ok ? (interval > 0 ? interval : 60) * 1000L : ERROR_RETRY_MILLIS);
                        } catch (InterruptedException ex) {
                        }
                    }
                    if (checker != this) break;
                }
            }
            if (onStopped != null) onStopped.run();
        }
    }
}
