package com.belvirex.hdcity.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.belvirex.hdcity.util.AppUtils;

import java.util.List;
import java.util.Locale;

/**
 * 定位服务：运行时持续接收系统的位置更新，保存最近一次的位置
 */
public class BaiduLocationService extends Service implements LocationListener {
    private static final long MIN_UPDATE_MILLIS = 60 * 1000;
    private static volatile BDLocation lastLocation;

    /**
     * 从系统最近一次已知的位置更新当前位置（异步）
     */
    public static void requestLocation() {
        final Context context = AppUtils.getContext();
        if (context == null) return;

        new Thread() {
            @Override
            public void run() {
                LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location best = null;
                for (String provider : locMgr.getProviders(false)) {
                    try {
                        Location loc = locMgr.getLastKnownLocation(provider);
                        if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }
                }
                if (best != null) updateLocation(context, best);
            }
        }.start();
    }

    public static BDLocation getLastLocation() {
        return lastLocation;
    }

    private static void updateLocation(Context context, Location loc) {
        Address address = null;
        String describe = null;
        try {
            if (Geocoder.isPresent()) {
                List<android.location.Address> list = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    android.location.Address addr = list.get(0);
                    address = new Address(addr.getSubLocality(), addr.getThoroughfare(), addr.getSubThoroughfare());
                    describe = addr.getFeatureName();
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        lastLocation = new BDLocation(loc.getLongitude(), loc.getLatitude(), address, describe);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (AppUtils.getContext() == null) AppUtils.init(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locMgr.removeUpdates(this);
        for (String provider : locMgr.getProviders(true)) {
            try {
                locMgr.requestLocationUpdates(provider, MIN_UPDATE_MILLIS, 0, this);
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
        requestLocation();
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(final Location location) {
        final Context context = getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                updateLocation(context, location);
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
