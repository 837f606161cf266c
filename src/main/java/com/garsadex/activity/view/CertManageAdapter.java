/*
 * Holds certificate entries as label/value pairs and tracks two row indices: the selected row,
 * drawn with a tick, and the expanded row, drawn with a delete icon that removes the entry when
 * tapped. showDeleteButton sets the expanded row and attaches the delete listener to that row's
 * view. getView redraws each row from both indices, and expansion takes precedence over selection.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.io.InputStream;
import java.util.ArrayList;

class CertManageAdapter extends BaseAdapter {
    /**
     * Each element is a Pair of a display label and an associated value.
     */
    ArrayList entries = new ArrayList();
    final CertManageView manageView;
    private int selectedIndex = -1;
    int expandedIndex = -1;
    private Bitmap tickBitmap = null;
    private Bitmap deleteBitmap = null;

    public CertManageAdapter(CertManageView certManageView, Context context) {
        this.manageView = certManageView;
        // If opening either asset throws, any later asset is skipped and its bitmap stays null,
        // and the error is only logged.
        try {
            try (InputStream tickStream = context.getAssets().open("es_tick48.png")) {
                this.tickBitmap = BitmapFactory.decodeStream(tickStream);
            }
            try (InputStream deleteStream = context.getAssets().open("es_delete48.png")) {
                this.deleteBitmap = BitmapFactory.decodeStream(deleteStream);
            }
        } catch (Exception e) {
            Log.debug("CertManageView", e.getMessage());
        }
    }

    public void addEntry(String str, Object obj) {
        this.entries.add(Pair.create(str, obj));
    }

    public void clearEntries() {
        this.entries.clear();
        this.selectedIndex = -1;
        this.expandedIndex = -1;
    }

    /**
     * Keeps selectedIndex on the same entry after a removal. With entries A, B, C and the
     * selection at 2, removing index 0 moves the selection to 1, so it still points at C. Removing
     * the selected entry clears the selection, and expandedIndex is not adjusted here.
     */
    public void removeEntry(int i) {
        if (i < 0 || i >= this.entries.size()) {
            return;
        }
        this.entries.remove(i);
        if (this.selectedIndex == i) {
            this.selectedIndex = -1;
        } else if (this.selectedIndex > i) {
            this.selectedIndex--;
        }
    }

    public void setSelectedIndex(int i) {
        if (i < 0 || i >= this.entries.size()) {
            return;
        }
        this.selectedIndex = i;
        notifyDataSetChanged();
    }

    public Pair getSelectedEntry() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.entries.size()) {
            return null;
        }
        return (Pair) this.entries.get(this.selectedIndex);
    }

    public int getCount() {
        return this.entries.size();
    }

    public Object getItem(int i) {
        if (i < 0 || i >= this.entries.size()) {
            return null;
        }
        return this.entries.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns null if this row is already expanded or if i is out of range. An out-of-range i such
     * as -1 still replaces expandedIndex, which collapses any delete icon.
     */
    public Rect showDeleteButton(View view, int i) {
        if (this.expandedIndex == i) {
            return null;
        }
        this.expandedIndex = i;
        if (this.expandedIndex < 0 || this.expandedIndex >= this.entries.size()) {
            notifyDataSetChanged();
            return null;
        }
        CertItemView certItemView = (CertItemView) view;
        certItemView.setIconClickListener(new CertDeleteListener(this, i));
        notifyDataSetChanged();
        return certItemView.getIconRect();
    }

    @Override // android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        CertItemView certItemView;
        if (view != null) {
            certItemView = (CertItemView) view;
        } else {
            CertItemView certItemView2 = new CertItemView(this, this.manageView.getContext());
            certItemView2.setOrientation(LinearLayout.HORIZONTAL);
            certItemView2.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            certItemView = certItemView2;
        }
        // Row views are reused, so every branch sets the icon explicitly; without the null case a
        // recycled row would keep a stale tick or delete image.
        if (this.expandedIndex == i) {
            certItemView.setIcon(this.deleteBitmap);
            certItemView.setDeleteMode();
        } else if (this.selectedIndex == i) {
            certItemView.setIcon(this.tickBitmap);
        } else {
            certItemView.setIcon((Bitmap) null);
        }
        certItemView.setLabel((String) ((Pair) this.entries.get(i)).first);
        return certItemView;
    }
}
