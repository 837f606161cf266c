package com.garsadex.sso;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

// 跟踪前台Activity：进入前台时恢复录制面板或触发登录，离开前台时保存已输入的内容
class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    final SsoMonitor monitor;

    ActivityLifecycleMonitor(SsoMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (monitor.isExcludedActivity(activity)) {
            return;
        }

        monitor.foregroundActivityRef = new WeakReference(activity);
        if (monitor.runMode == 2) {
            monitor.showRecordWindow(activity, monitor.loginResult, monitor.failMessage);
        }
        monitor.triggerLogin(LoginAction.RESTART_LOGIN);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (monitor.foregroundActivityRef.get() != activity) {
            return;
        }

        monitor.saveCustomWebValues(activity);
        monitor.cancelLogin();
        monitor.foregroundActivityRef = new WeakReference(null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
