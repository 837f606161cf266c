package com.garsadex.activityhook;

import java.util.ArrayList;

/**
 * A fake container of ActivityLifecycleCallbacks. It can be configured to switch its filtering status:
 * - false: size() == super.size();
 * - true: size() == 1; toArray() == [filterCallbacks]
 */
final class FilteredCallbackList extends ArrayList
{
    private boolean filtering = false;
    private final Object filterCallbacks;

    public FilteredCallbackList(int capacity, Object callbacks)
    {
        super(capacity);
        this.filterCallbacks = callbacks;
    }

    @Override
    public int size()
    {
        if (!filtering) return super.size();
        else return 1;
    }

    @Override
    public Object[] toArray()
    {
        if (!filtering) return super.toArray();
        else return new Object[]{filterCallbacks};
    }

    public void setFiltering(boolean filtering) { this.filtering = filtering; }

    public Object[] getRawCallbacks() { return super.toArray(); }
}
