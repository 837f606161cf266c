/*
 * Process-wide record, reached through getInstance, of how the app was launched and of the auth
 * activity's lifecycle. buildLaunchInfo snapshots the launching activity's intent, launcher
 * origin, task-root and translucency flags. It also notes whether that activity differs from the
 * intent's component. state goes to STARTING via markStarting, to CREATED via onAuthCreated (which
 * also stores the task id), and to NONE or DESTROYED via onAuthDestroyed. isAuthTaskAlive reads
 * state and, only for DESTROYED, asks ActivityManager whether the stored task is still topped by
 * an auth activity; bringAuthTaskToFront moves that task forward.
 */
package com.garsadex.classloaderhook;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import com.garsadex.activity.BaseAuthActivity;
import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.List;

public final class StartupManager {

    private LaunchInfo launchInfo = new LaunchInfo();
    /**
     * Only set and read through its accessors; nothing in this class consults it.
     */
    private boolean authPending = false;
    /**
     * Stays -1 until onAuthCreated runs and is never reset afterwards, so after destruction it
     * still names the last auth task.
     */
    private int authTaskId = -1;
    private StartupState state = StartupState.NONE;

    /**
     * Package-private so the single instance comes from StartupManagerHolder.
     */
    StartupManager() {

    }

    public static StartupManager getInstance() {
        return StartupManagerHolder.instance;
    }

    public LaunchInfo buildLaunchInfo(Activity launchActivity) {
        Intent originIntent = launchActivity.getIntent();
        // Each call replaces the LaunchInfo instead of updating it, so references handed out
        // earlier keep the old values.
        launchInfo = new LaunchInfo();
        // sanitizeIntent edits the activity's own intent in place, so the stored intent and
        // getIntent() are the same object.
        launchInfo.intent = sanitizeIntent(originIntent);
        launchInfo.fromLauncher = Intent.ACTION_MAIN.equals(originIntent.getAction())
                && originIntent.getCategories() != null
                && originIntent.getCategories().contains(Intent.CATEGORY_LAUNCHER);

        launchInfo.isTaskRoot = launchActivity.isTaskRoot();
        launchInfo.isWindowTranslucent = isWindowTransparent(launchActivity);
        // Example: if the intent names com.example.Main but the running class is HookedActivity,
        // the names differ and hooked is true; an intent without a component gives false.
        launchInfo.hooked = originIntent.getComponent() != null
                && !launchActivity.getClass().getName().equals(originIntent.getComponent().getClassName());
        launchInfo.targetIntent = launchInfo.hooked ? launchInfo.intent : null;
        return launchInfo;
    }

    public LaunchInfo getLaunchInfo() {
        return launchInfo;
    }

    public void resetLaunchInfo() {
        launchInfo = new LaunchInfo();
    }

    public void setAuthPending(boolean pending) {
        authPending = pending;
    }

    public boolean isAuthPending() {
        return authPending;
    }

    public void markStarting() {
        this.state = StartupState.STARTING;
    }

    public void onAuthCreated(Activity authActivity) {
        this.state = StartupState.CREATED;
        this.authTaskId = authActivity.getTaskId();
    }

    /**
     * isFinishing separates a real finish, which goes back to NONE, from destruction while not
     * finishing, such as a configuration change. That leaves DESTROYED so the task gets checked
     * later.
     */
    public void onAuthDestroyed(Activity authActivity) {
        if(authActivity.isFinishing()) {
            state = StartupState.NONE;
        }
        else {
            state = StartupState.DESTROYED;
        }
    }

    public boolean isAuthTaskAlive(Context context) {
        // There is no default branch; DESTROYED falls through to the running-task lookup below.
        switch (state) {
            case NONE:
                return false;
            case STARTING:
            case CREATED:
                return true;
        }

        //STATE DESTROYED, AuthActivity finished. Need to check if authTask exist.
        Log.info("StartupManager", "AuthActivity destroyed, check whether auth task exist");

        Log.info("StartupManager", "authTaskId="+authTaskId);
        // A negative id means onAuthCreated never ran, so there is no task to look for.
        if(authTaskId < 0) {
            return false;
        }

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // At most 100 tasks are listed; newer platform versions may return only the caller's
            // own tasks here.
            List<RunningTaskInfo> taskList = am.getRunningTasks(100);

            for(RunningTaskInfo rti: taskList) {
                Log.info("StartupManager", "task="+rti.id+", topActivity="+rti.topActivity);
                // The task must match the stored id and have an auth activity on top; a matching
                // task topped by another activity counts as not alive.
                if(rti.id == authTaskId) {
                    if(isAuthActivity(context, rti.topActivity)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // A failure is logged and ends in false, the same as finding no task.
            Log.error("StartupManager", "getRunningTasks failed", e);
        }
        return false;
    }

    public void bringAuthTaskToFront(Activity currentActivity) {
        Log.info("StartupManager", "try bringAuthTaskToFront, taskId="+authTaskId);

        if(authTaskId < 0) {
            return;
        }

        Log.info("StartupManager", "trying moveTaskToFront...");
        try {
            ActivityManager am = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);

            // MOVE_TASK_NO_USER_ACTION moves the task without counting it as a user action; any
            // failure is only logged.
            am.moveTaskToFront(authTaskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
        } catch (Exception e) {
            Log.error("StartupManager", "moveTaskToFront failed", e);
        }
    }

    private static boolean isAuthActivity(Context context, ComponentName name) {
        if(name == null)
            return false;

        // Only components of this app's own package are checked, so a top activity from another
        // package never counts.
        if(!context.getPackageName().equals(name.getPackageName()))
            return false;

        try {
            // Loading the class by name lets any subclass of BaseAuthActivity qualify; a class
            // that cannot be found is logged and treated as not an auth activity.
            Class activityClass = context.getClassLoader().loadClass(name.getClassName());
            if(BaseAuthActivity.class.isAssignableFrom(activityClass)) {
                return true;
            }
        }
        catch (ClassNotFoundException e) {
            Log.error("StartupManager", "ClassNotFoundException", e);
        }
        return false;
    }

    private static boolean isWindowTransparent(Activity activity){
        // One TypedValue is reused; each resolveAttribute overwrites data, so each check reads
        // only its own attribute.
        TypedValue tv = new TypedValue();
        boolean found = activity.getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, tv, true);
        Log.info("StartupManager", "found="+found+", windowIsTranslucent=" + tv.data);

        // Any one of the three attributes being set is enough: translucent false but floating true
        // returns true at the second check.
        if(found && tv.data != 0) {
            return true;
        }

        found = activity.getTheme().resolveAttribute(android.R.attr.windowIsFloating, tv, true);
        Log.info("StartupManager", "found="+found+", windowIsFloating=" + tv.data);
        if(found && tv.data != 0) {
            return true;
        }

        found = activity.getTheme().resolveAttribute(android.R.attr.windowNoDisplay, tv, true);
        Log.info("StartupManager", "found="+found+", windowNoDisplay=" + tv.data);
        return found && tv.data != 0;
    }

    private static Intent sanitizeIntent(Intent original) {
        //FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        final int flagsToClear = 0x200000 | 0x80000;
        // And-ing with the complement clears just those two bits and keeps every other flag.
        original.setFlags(original.getFlags() & ~flagsToClear);
        original.setSourceBounds(null);
        return original;
    }

}
