/*
 * ArrayList that takes the place of a view root's stopped-callback list. It starts with the
 * entries of the list it replaces, and on each add it calls setSecure(true) on any SurfaceView
 * before storing it.
 */
package com.garsadex.sec.windowsession;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.SurfaceView;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.ArrayList;

/**
 * Callback list that marks every added SurfaceView as secure.
 */
@TargetApi(Build.VERSION_CODES.O)
final class SecureSurfaceCallbackList extends ArrayList {

    public SecureSurfaceCallbackList(ArrayList list) {

        // A null source list gives an empty list instead of failing.
        if (list != null) {
            super.addAll(list);
        }

    }

    @Override
    public boolean add(Object o) {
        Log.info("WindowSessionHook", "add " + o);
        if (o instanceof SurfaceView) {
            SurfaceView view = (SurfaceView) o;
            try {
                // If setSecure throws, the failure is logged and the view is still added below.
                view.setSecure(true);
            } catch (Throwable t) {
                Log.warn("WindowSessionHook", "setSecure failed", t);
            }
        }
        return super.add(o);
    }
}
