/*
 * Keeps the watermark view as the last child of one root FrameLayout: every child added or removed
 * re-runs the manager's insertion, except when the watermark is the only child left, in which case
 * the layout is emptied.
 */
package com.garsadex.sec.watermark;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 每当子节点发生变化时，会触发这个callback，此时需要确保水印view处于子节点列表的最后
 */
class ChildChangeListener implements ViewGroup.OnHierarchyChangeListener {
    final WatermarkManager manager;
    final FrameLayout layout;

    ChildChangeListener(final WatermarkManager manager, FrameLayout layout) {
        this.manager = manager;
        this.layout = layout;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        handleChildChange(parent, layout);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        handleChildChange(parent, layout);
    }

    private void handleChildChange(View parent, FrameLayout layout) {
        if(parent instanceof ViewGroup) {
            ViewGroup child = (ViewGroup) parent;
            // Example: when the content is removed and the children are just [watermark], the
            // layout is cleared rather than keeping a watermark over nothing; with [content,
            // watermark, popup] the manager moves the watermark to the end.
            if(child.getChildCount() == 1 && child.getChildAt(0) instanceof WatermarkView) {
                // 只剩水印view时, 删除所有的子节点
                layout.removeAllViewsInLayout();
            } else {
                manager.addWatermarkToLayout(layout);
            }
        }
    }
}
