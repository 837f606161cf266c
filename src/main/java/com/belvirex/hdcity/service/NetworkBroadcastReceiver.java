package com.belvirex.hdcity.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvirex.hdcity.util.AppUtils;

/**
 * 监听网络连接变化
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.networkChange();
    }
}
