package com.garsadex.activityhook;

import android.app.Application;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Replaces the Application's ActivityLifecycleCallbacks collection so that all
 * callbacks are dispatched through {@link FilteringLifecycleCallbacks}.
 */
public class LifecycleCallbacksFilter
{
    /**
     * Receives all callbacks from the Application and dispatches them
     * to the registered ActivityLifecycleCallbacks.
     */
    private final Application.ActivityLifecycleCallbacks callbacks = new FilteringLifecycleCallbacks(this);

    /**
     * A fake list, provide one only callback object to the origin data-structure.
     */
    final FilteredCallbackList filteredCallbacks = new FilteredCallbackList(8, callbacks);

    /**
     * Thread-safe singleton instance.
     */
    public static LifecycleCallbacksFilter getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * Replace the origin ActivityLifecycleCallbacks collection with FilteredCallbackList.
     */
    public void install(Application application)
    {
        try
        {
            Field callbacksField = com.garsadex.classloaderhook.ReflectionHelper.findField(application, "mActivityLifecycleCallbacks");
            List origin = (List) callbacksField.get(application);
            if (origin != null && !origin.isEmpty())
            {
                filteredCallbacks.addAll(origin);
            }

            filteredCallbacks.setFiltering(true);
            callbacksField.set(application, filteredCallbacks);
        }
        catch (Exception e)
        {
            Log.error("ActivityLifecycleCallbacksFilter", "installFilter failed", e);
        }
    }

    LifecycleCallbacksFilter()
    {
    }
}
