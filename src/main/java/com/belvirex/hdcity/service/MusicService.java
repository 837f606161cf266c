package com.belvirex.hdcity.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 常驻后台的空服务，保持应用进程存活；不播放任何声音
 */
public class MusicService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
