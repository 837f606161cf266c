package com.garsadex.activityhook;

import android.app.Application;

/**
 * An empty marker interface indicating that this callback should not be filtered.
 */
public interface UnfilteredLifecycleCallbacks extends Application.ActivityLifecycleCallbacks
{
}
