/*
 * Takes the place of the process's Instrumentation so it can choose which activity class is
 * actually created for each launch, and forwards all other work to the instrumentation it
 * replaced. install reads the current instrumentation from ActivityThread, wraps it, and writes
 * the proxy back in its place. The setters then configure a share checker, a fallback activity, an
 * allow list and token capture, and newActivity and callActivityOnCreate read these on every call.
 * newActivity applies up to three checks in order (OAuth2 blocking, share blocking, then the
 * fallback allow list), and the first one that redirects decides the class.
 */
package com.garsadex.activityhook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso2.OAuth2Info;
import com.garsadex.sso2.OAuth2Intents;
import com.garsadex.sec.share.DisallowShareActivity;
import com.garsadex.sec.share.ShareChecker;
import com.garsadex.sec.share.ShareIntents;
import com.garsadex.ssl.vpn.common.Preconditions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extends Instrumentation so it can sit in the same ActivityThread field; behaviour comes from
 * originalInstrumentation, and the inherited state comes from copyFieldsFrom.
 */
public class InstrumentationProxy extends Instrumentation
{
    /**
     * The instrumentation found at install time; nearly every override forwards to it, including
     * the final step of newActivity.
     */
    private final Instrumentation originalInstrumentation;

    /**
     * Fallback redirection in newActivity runs only when this is true and fallbackActivity is
     * non-null.
     */
    private boolean fallbackEnabled = false;
    private String fallbackActivity;
    /**
     * Holds fully qualified class names as Strings; an activity passes if its class equals, or is
     * a subclass of, any listed class that can be loaded.
     */
    private List allowedActivities = new ArrayList();
    /**
     * While null, newActivity skips the share check entirely.
     */
    private ShareChecker shareChecker;

    private boolean tokenCaptureEnabled = false;
    /**
     * Keeps the first token captured; once it is set, callActivityOnCreate stops trying to capture
     * another.
     */
    private IBinder activityToken;

    public InstrumentationProxy(final Instrumentation origin)
    {
        super();
        this.originalInstrumentation = origin;
        // Copying the base-class fields lets the Instrumentation methods that are not overridden
        // here see the same state as the original.
        this.copyFieldsFrom(origin);
    }

    /**
     * Returns the installed proxy, or null after logging if any reflective step fails; callers
     * must check for null before using the setters.
     */
    public static InstrumentationProxy install()
    {
        try
        {
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");

            final Method currentActivityThreadMethod =
                    activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            final Object activityThread = currentActivityThreadMethod.invoke(null);

            final Field instrumentationField =
                    com.garsadex.classloaderhook.ReflectionHelper.findField(activityThread, "mInstrumentation");
            // The current value is read before the write so the proxy can forward to it; calling
            // install twice would wrap the first proxy inside a second one.
            Instrumentation origin = (Instrumentation) instrumentationField.get(activityThread);
            InstrumentationProxy proxy = new InstrumentationProxy(origin);
            instrumentationField.set(activityThread, proxy);
            return proxy;
        }
        catch (final Exception e)
        {
            Log.error("InstrumentationProxy", "hookInstrumentation failed", e);
        }

        return null;
    }

    public void setShareChecker(final ShareChecker checker)
    {
        this.shareChecker = checker;
    }

    public void setTokenCapture(final boolean enabled)
    {
        this.tokenCaptureEnabled = enabled;
    }

    public IBinder getActivityToken()
    {
        return this.activityToken;
    }

    private void copyFieldsFrom(final Instrumentation origin)
    {
        // getDeclaredFields returns every field that Instrumentation itself declares, whatever its
        // access modifier, static fields included.
        final Field[] fields = Instrumentation.class.getDeclaredFields();
        try
        {
            // The whole loop sits inside one try, so the first field that fails stops the copy,
            // leaves the remaining fields at their constructor values, and is only logged.
            for (int i = 0; i < fields.length; i++)
            {
                fields[i].setAccessible(true);
                fields[i].set(this, fields[i].get(origin));
            }
        }
        catch (final IllegalAccessException e)
        {
            Log.error("InstrumentationProxy", "copyAsSuper failed", e);
        }
        catch (final IllegalArgumentException e)
        {
            Log.error("InstrumentationProxy", "copyAsSuper failed", e);
        }
    }

    public void setFallbackEnabled(final boolean enabled)
    {
        this.fallbackEnabled = enabled;
    }

    public void setFallbackActivity(final String activity)
    {
        this.fallbackActivity = activity;
    }

    public void addAllowedActivity(final String activity)
    {
        this.allowedActivities.add(activity);
    }

    @Override
    public Activity newActivity(final ClassLoader cl, String className, final Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        // Extras are unmarshalled with this class's loader, so Parcelable extras of the app's own
        // classes can be read by the checks below.
        if (null != intent)
        {
            intent.setExtrasClassLoader(InstrumentationProxy.class.getClassLoader());
        }

        // Activity class to instantiate; the first check that redirects decides it
        String targetClassName = null;

        // First check: for an OAuth2 intent, a blocked URL redirects to DisallowShareActivity. An
        // allowed URL whose info has isH5 set keeps the requested class but has its intent
        // rewritten in place. An empty URL skips both branches.
        if (OAuth2Intents.getInstance().isOAuth2Intent(intent))
        {
            final String realUrl = OAuth2Intents.getInstance().getUrl(intent);
            if (!TextUtils.isEmpty(realUrl))
            {
                if (OAuth2Intents.getInstance().isBlocked(realUrl))
                {
                    targetClassName = DisallowShareActivity.class.getName();
                }
                else
                {
                    OAuth2Info info = OAuth2Intents.getInstance().getInfo(realUrl);
                    if (null != info && info.isH5)
                    {
                        Log.info("InstrumentationProxy", "is oauth2 h5,need modify intent");
                        OAuth2Intents.getInstance().modifyIntent(intent, info);
                    }
                }
            }
        }

        // Second check: it runs only when the first did not redirect and a checker has been set; a
        // share intent whose URL is not allowed goes to DisallowShareActivity.
        if (null == targetClassName && null != shareChecker && shareChecker.isShareIntent(intent))
        {
            final String intentUrl = ShareIntents.getUrl(intent);
            if (!shareChecker.isAllowed(intentUrl))
            {
                targetClassName = DisallowShareActivity.class.getName();
            }
        }

        // Third check: an activity that matches none of the allowed classes is redirected to
        // fallbackActivity.
        if (null == targetClassName && fallbackEnabled && null != fallbackActivity)
        {
            // This load sits outside any try, so a ClassNotFoundException for the requested class
            // propagates to the caller of newActivity.
            final Class<?> activityClass = cl.loadClass(className);
            Iterator its = allowedActivities.iterator();
            boolean allowed = false;
            String allowedClassName = null;
            while (its.hasNext())
            {
                allowedClassName = (String) its.next();
                try
                {
                    // An entry whose class cannot be loaded throws into the empty catch and is
                    // skipped; the loop then moves on to the next entry.
                    final Class<?> clazz = cl.loadClass(allowedClassName);
                    // isAssignableFrom covers subclasses: if the list names class A and the
                    // requested class B extends A, allowed becomes true and the loop stops.
                    allowed = clazz.isAssignableFrom(activityClass);
                    if (allowed)
                    {
                        break;
                    }
                }
                catch (final Exception e)
                {
                    // entries whose class cannot be loaded are skipped
                }
            }
            // With an empty allow list, allowed stays false, so every activity that reaches this
            // check is redirected to fallbackActivity.
            if (!allowed)
            {
                targetClassName = fallbackActivity;
            }
        }

        // No check redirected, so the requested class is created unchanged.
        if (null == targetClassName)
        {
            targetClassName = className;
        }

        // Runs on every launch, redirected or not, before the original instrumentation creates the
        // activity.
        ShareIntents.clearCallingPackage(intent);
        Log.info("InstrumentationProxy", "new activity " + className + " to " + targetClassName);
        // Each redirect target is non-null by this point, so checkNotNull fails only when the
        // requested className was itself null.
        return originalInstrumentation.newActivity(cl, Preconditions.checkNotNull(targetClassName, "Target class must not be null."), intent);
    }

    /**
     * Captures the Activity Token if enabled, then delegates to the original Instrumentation.
     */
    @Override
    public void callActivityOnCreate(Activity activity, Bundle savedInstanceState)
    {
        // The null check means the reflective read runs only until a token has been stored; after
        // that, creates go straight to the original.
        if (tokenCaptureEnabled && activityToken == null)
        {
            captureActivityToken(activity);
        }

        originalInstrumentation.callActivityOnCreate(activity, savedInstanceState);
    }

    /**
     * Captures the Activity Token if enabled, then delegates to the original Instrumentation.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void callActivityOnCreate(Activity activity, Bundle savedInstanceState, PersistableBundle persistentState)
    {
        // Same capture rule as the two-argument overload, for launches that carry a
        // PersistableBundle.
        if (tokenCaptureEnabled && activityToken == null)
        {
            captureActivityToken(activity);
        }

        originalInstrumentation.callActivityOnCreate(activity, savedInstanceState, persistentState);
    }

    private void captureActivityToken(Activity activity)
    {
        Intent intent = activity.getIntent();
        // Only activities launched with the boolean extra EasyApp.LaunchFromEasyApp set to true
        // are read. Others leave activityToken null, so a later qualifying launch can still set
        // it.
        if (intent != null
                && intent.getBooleanExtra("EasyApp.LaunchFromEasyApp", false))
        {
            try
            {
                // mToken is read from the Activity class by reflection; on failure the error is
                // logged and activityToken stays null, so the next qualifying create tries again.
                Field f = Activity.class.getDeclaredField("mToken");
                f.setAccessible(true);
                activityToken = (IBinder)f.get(activity);
            }
            catch (Exception e)
            {
                Log.error("InstrumentationProxy", "Cannot get Activity Token", e);
            }
        }
    }

    @Override
    public void onCreate(final Bundle arguments)
    {
        // From here on, each override forwards unchanged to originalInstrumentation, so the proxy
        // acts like the original apart from activity routing and token capture.
        originalInstrumentation.onCreate(arguments);
    }


    @Override
    public void start()
    {
        originalInstrumentation.start();
    }

    @Override
    public void onStart()
    {
        originalInstrumentation.onStart();
    }

    @Override
    public boolean onException(final Object obj, final Throwable e)
    {
        // Returning the original's answer leaves the decision on whether the exception counts as
        // handled with it.
        return originalInstrumentation.onException(obj, e);
    }

    @Override
    public void sendStatus(final int resultCode, final Bundle results)
    {
        originalInstrumentation.sendStatus(resultCode, results);
    }

    @Override
    public void finish(final int resultCode, final Bundle results)
    {
        originalInstrumentation.finish(resultCode, results);
    }

    @Override
    public void setAutomaticPerformanceSnapshots()
    {
        originalInstrumentation.setAutomaticPerformanceSnapshots();
    }


    @Override
    public void startPerformanceSnapshot()
    {
        originalInstrumentation.startPerformanceSnapshot();
    }

    @Override
    public void endPerformanceSnapshot()
    {
        originalInstrumentation.endPerformanceSnapshot();
    }


    @Override
    public void onDestroy()
    {
        originalInstrumentation.onDestroy();
    }


    @Override
    public Context getContext()
    {
        return originalInstrumentation.getContext();
    }

    @Override
    public ComponentName getComponentName()
    {
        return originalInstrumentation.getComponentName();
    }

    @Override
    public Context getTargetContext()
    {
        return originalInstrumentation.getTargetContext();
    }

    @Override
    public boolean isProfiling()
    {
        return originalInstrumentation.isProfiling();
    }

    @Override
    public void startProfiling()
    {
        originalInstrumentation.startProfiling();
    }

    @Override
    public void stopProfiling()
    {
        originalInstrumentation.stopProfiling();
    }

    @Override
    public void setInTouchMode(final boolean inTouch)
    {
        originalInstrumentation.setInTouchMode(inTouch);
    }


    @Override
    public void waitForIdle(final Runnable recipient)
    {
        originalInstrumentation.waitForIdle(recipient);
    }


    @Override
    public void waitForIdleSync()
    {
        originalInstrumentation.waitForIdleSync();
    }


    @Override
    public void runOnMainSync(final Runnable runner)
    {
        originalInstrumentation.runOnMainSync(runner);
    }


    @Override
    public Activity startActivitySync(final Intent intent)
    {
        return originalInstrumentation.startActivitySync(intent);
    }


    @Override
    public void addMonitor(final ActivityMonitor monitor)
    {
        originalInstrumentation.addMonitor(monitor);
    }

    @Override
    public ActivityMonitor addMonitor(final IntentFilter filter, final ActivityResult result, final boolean block)
    {
        return originalInstrumentation.addMonitor(filter, result, block);
    }

    @Override
    public ActivityMonitor addMonitor(final String cls, final ActivityResult result, final boolean block)
    {
        return originalInstrumentation.addMonitor(cls, result, block);
    }


    @Override
    public boolean checkMonitorHit(final ActivityMonitor monitor, final int minHits)
    {
        return originalInstrumentation.checkMonitorHit(monitor, minHits);
    }

    @Override
    public Activity waitForMonitor(final ActivityMonitor monitor)
    {
        return originalInstrumentation.waitForMonitor(monitor);
    }

    @Override
    public Activity waitForMonitorWithTimeout(final ActivityMonitor monitor, final long timeOut)
    {
        return originalInstrumentation.waitForMonitorWithTimeout(monitor, timeOut);
    }

    @Override
    public void removeMonitor(final ActivityMonitor monitor)
    {
        originalInstrumentation.removeMonitor(monitor);
    }


    @Override
    public boolean invokeMenuActionSync(final Activity targetActivity, final int id, final int flag)
    {
        return originalInstrumentation.invokeMenuActionSync(targetActivity, id, flag);
    }


    @Override
    public boolean invokeContextMenuAction(final Activity targetActivity, final int id, final int flag)
    {
        return originalInstrumentation.invokeContextMenuAction(targetActivity, id, flag);
    }


    @Override
    public void sendStringSync(final String text)
    {
        originalInstrumentation.sendStringSync(text);
    }


    @Override
    public void sendKeySync(final KeyEvent event)
    {
        originalInstrumentation.sendKeySync(event);
    }


    @Override
    public void sendKeyDownUpSync(final int key)
    {
        originalInstrumentation.sendKeyDownUpSync(key);
    }


    @Override
    public void sendCharacterSync(final int keyCode)
    {
        originalInstrumentation.sendCharacterSync(keyCode);
    }


    @Override
    public void sendPointerSync(final MotionEvent event)
    {
        originalInstrumentation.sendPointerSync(event);
    }


    @Override
    public void sendTrackballEventSync(final MotionEvent event)
    {
        originalInstrumentation.sendTrackballEventSync(event);
    }


    /**
     * Application creation is forwarded untouched; only activities go through the redirect checks.
     */
    @Override
    public Application newApplication(final ClassLoader cl, final String className, final Context context)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        return originalInstrumentation.newApplication(cl, className, context);
    }


    @Override
    public void callApplicationOnCreate(final Application app)
    {
        originalInstrumentation.callApplicationOnCreate(app);
    }


    @Override
    public Activity newActivity(final Class<?> clazz, final Context context, final IBinder token, final Application application, final Intent intent, final ActivityInfo info,
                                final CharSequence title, final Activity parent, final String id,
                                final Object lastNonConfigurationInstance) throws InstantiationException, IllegalAccessException
    {
        // This overload takes an already chosen Class, so it bypasses every check made in the
        // className-based newActivity.
        return originalInstrumentation
                .newActivity(clazz, context, token, application, intent, info, title, parent, id,
                        lastNonConfigurationInstance);
    }


    /**
     * Lifecycle calls after creation are forwarded as they are; a redirected activity receives
     * them the same way as any other.
     */
    @Override
    public void callActivityOnDestroy(final Activity activity)
    {
        originalInstrumentation.callActivityOnDestroy(activity);
    }


    @Override
    public void callActivityOnRestoreInstanceState(final Activity activity, final Bundle savedInstanceState)
    {
        originalInstrumentation.callActivityOnRestoreInstanceState(activity, savedInstanceState);
    }


    @Override
    public void callActivityOnRestoreInstanceState(final Activity activity, final Bundle savedInstanceState, final PersistableBundle persistentState)
    {
        originalInstrumentation.callActivityOnRestoreInstanceState(activity, savedInstanceState, persistentState);
    }


    @Override
    public void callActivityOnPostCreate(final Activity activity, final Bundle savedInstanceState)
    {
        originalInstrumentation.callActivityOnPostCreate(activity, savedInstanceState);
    }


    @Override
    public void callActivityOnPostCreate(final Activity activity, final Bundle savedInstanceState, final PersistableBundle persistentState)
    {
        originalInstrumentation.callActivityOnPostCreate(activity, savedInstanceState, persistentState);
    }


    @Override
    public void callActivityOnNewIntent(final Activity activity, final Intent intent)
    {
        originalInstrumentation.callActivityOnNewIntent(activity, intent);
    }


    @Override
    public void callActivityOnStart(final Activity activity)
    {
        originalInstrumentation.callActivityOnStart(activity);
    }


    @Override
    public void callActivityOnRestart(final Activity activity)
    {
        originalInstrumentation.callActivityOnRestart(activity);
    }


    @Override
    public void callActivityOnResume(final Activity activity)
    {
        originalInstrumentation.callActivityOnResume(activity);
    }


    @Override
    public void callActivityOnStop(final Activity activity)
    {
        originalInstrumentation.callActivityOnStop(activity);
    }


    @Override
    public void callActivityOnSaveInstanceState(final Activity activity, final Bundle outState)
    {
        originalInstrumentation.callActivityOnSaveInstanceState(activity, outState);
    }


    @Override
    public void callActivityOnSaveInstanceState(final Activity activity, final Bundle outState, final PersistableBundle outPersistentState)
    {
        originalInstrumentation.callActivityOnSaveInstanceState(activity, outState, outPersistentState);
    }


    @Override
    public void callActivityOnPause(final Activity activity)
    {
        originalInstrumentation.callActivityOnPause(activity);
    }


    @Override
    public void callActivityOnUserLeaving(final Activity activity)
    {
        originalInstrumentation.callActivityOnUserLeaving(activity);
    }

    @Override
    public void startAllocCounting()
    {
        originalInstrumentation.startAllocCounting();
    }


    @Override
    public void stopAllocCounting()
    {
        originalInstrumentation.stopAllocCounting();
    }


    @Override
    public android.os.Bundle getAllocCounts()
    {
        return originalInstrumentation.getAllocCounts();
    }


    @Override
    public android.os.Bundle getBinderCounts()
    {
        return originalInstrumentation.getBinderCounts();
    }


    @Override
    public UiAutomation getUiAutomation()
    {
        // Like every forwarder here, this returns whatever the original instrumentation returns,
        // with no state kept on the proxy.
        return originalInstrumentation.getUiAutomation();
    }
}
