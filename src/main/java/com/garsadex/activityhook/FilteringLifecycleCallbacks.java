/*
 * Acts as the single callback the filtering list shows to the Application, and fans each of the
 * seven lifecycle events out to the callbacks stored beneath it. Every method takes a fresh array
 * from getRawCallbacks on each event and walks it in list order. FilteredCallbackList does not
 * override add, so callbacks registered after install land in that same storage and are reached on
 * the next event.
 */
package com.garsadex.activityhook;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.garsadex.activity.BaseActivity;

/**
 * Dispatches ActivityLifecycle callbacks to the registered callbacks.
 * For a {@link BaseActivity}, only callbacks implementing {@link UnfilteredLifecycleCallbacks}
 * are invoked; for any other Activity, all callbacks are invoked.
 */
class FilteringLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    /**
     * Shared with the LifecycleCallbacksFilter that built this object; only its filteredCallbacks
     * list is read.
     */
    final LifecycleCallbacksFilter filter;

    FilteringLifecycleCallbacks(final LifecycleCallbacksFilter filter) { this.filter = filter; }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // getRawCallbacks bypasses the filtering toArray, which would return only this object and
        // make the dispatcher call itself recursively.
        for (Object object : filter.filteredCallbacks.getRawCallbacks())
        {
            // Example: for a BaseActivity, a plain callback is skipped and an
            // UnfilteredLifecycleCallbacks one runs; for any other activity both run. Each element
            // is cast to ActivityLifecycleCallbacks, so an entry of another type throws
            // ClassCastException.
            if (object instanceof UnfilteredLifecycleCallbacks || !(activity instanceof  BaseActivity))
            {
                ((Application.ActivityLifecycleCallbacks)object).onActivityCreated(activity, savedInstanceState);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        for (Object object : filter.filteredCallbacks.getRawCallbacks())
        {
            // The array is a snapshot taken once per event, so a callback unregistered while this
            // loop runs still receives the current event.
            if ((object instanceof UnfilteredLifecycleCallbacks) || !(activity instanceof BaseActivity))
            {
                ((Application.ActivityLifecycleCallbacks) object).onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        for (Object object : filter.filteredCallbacks.getRawCallbacks())
        {
            // Same rule as onActivityCreated: a callback is skipped only when it is not marked
            // unfiltered and the activity is a BaseActivity.
            if ((object instanceof UnfilteredLifecycleCallbacks) || !(activity instanceof BaseActivity))
            {
                ((Application.ActivityLifecycleCallbacks) object).onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        for (Object object : filter.filteredCallbacks.getRawCallbacks())
        {
            if ((object instanceof UnfilteredLifecycleCallbacks) || !(activity instanceof BaseActivity))
            {
                ((Application.ActivityLifecycleCallbacks) object).onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        for (Object object : filter.filteredCallbacks.getRawCallbacks())
        {
            // An exception thrown by one callback ends the loop, and the callbacks after it in the
            // list miss this event.
            if ((object instanceof UnfilteredLifecycleCallbacks) || !(activity instanceof BaseActivity))
            {
                ((Application.ActivityLifecycleCallbacks) object).onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        for (Object object : filter.filteredCallbacks.getRawCallbacks())
        {
            if ((object instanceof UnfilteredLifecycleCallbacks) || !(activity instanceof BaseActivity))
            {
                ((Application.ActivityLifecycleCallbacks) object).onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        for (Object object : filter.filteredCallbacks.getRawCallbacks())
        {
            // Destroy follows the same rule, so a plain callback that never saw a BaseActivity
            // created also never sees it destroyed.
            if ((object instanceof UnfilteredLifecycleCallbacks) || !(activity instanceof BaseActivity))
            {
                ((Application.ActivityLifecycleCallbacks) object).onActivityDestroyed(activity);
            }
        }
    }
}
