package com.garsadex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

import com.garsadex.bugreport.easyapp.logger.Log;

/**
 * Registered in each process of an app running in separate mode; ends this process when the
 * app's exit broadcast arrives, so all its processes exit together.
 */
public class MultiProcessExitReceiver extends BroadcastReceiver {

    public static String getAction(Context context) {
        return context.getPackageName() + ".action.MULTI_PROCESS_EXIT";
    }

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(getAction(context));
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(new MultiProcessExitReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(new MultiProcessExitReceiver(), filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info("MultiProcessExitReceiver", "exit process " + Process.myPid());
        Process.killProcess(Process.myPid());
    }
}
