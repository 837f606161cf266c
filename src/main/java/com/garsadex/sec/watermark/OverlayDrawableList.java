/*
 * Replaces a view overlay's drawable list so that one anchor drawable, the watermark, stays last
 * and is drawn over the others.
 */
package com.garsadex.sec.watermark;

import java.util.ArrayList;

/**
 * 保证水印drawable始终位于列表末尾，新添加的drawable插入到其前面。
 */
final class OverlayDrawableList extends ArrayList {

    private final Object overlayAnchor;

    public OverlayDrawableList(int capacity, ArrayList list, Object overlayAnchor) {
        super(capacity);
        if(list != null) {
            super.addAll(list);
        }
        // 确保水印drawable位于末尾
        int count = super.size();
        if(count > 0) {
            // The anchor is appended only when it is not already last, so a list that ends with
            // it, such as [a, W], is kept as is instead of holding W twice.
            if(super.get(count-1) != overlayAnchor) {
                super.add(overlayAnchor);
            }
        } else {
            super.add(overlayAnchor);
        }
        this.overlayAnchor = overlayAnchor;
    }

    @Override
    public boolean add(Object object) {
        // 插入到倒数第二位
        int count = super.size();
        if(count > 0) {
            // Example: with [a, W], add(b) sees count 2 and inserts at index 1, giving [a, b, W];
            // an empty list falls through to a plain append.
            super.add(count-1, object);
            return true;
        }
        return super.add(object);
    }

    @Override
    public void clear() {
        super.clear();
        // 保留水印drawable
        super.add(overlayAnchor);
    }
}
