package com.garsadex.activityhook;

/**
 * Holder of the lazily created singleton instance.
 */
class InstanceHolder
{
    final static LifecycleCallbacksFilter instance = new LifecycleCallbacksFilter();
}
