/*
 * Deletes a certificate row when its icon is tapped, first passing the row's label and stored
 * value to the manage view's event listener when one is set.
 */
package com.garsadex.activity.view;

import android.util.Pair;
import android.view.View;

class CertDeleteListener implements View.OnClickListener {
    final CertManageAdapter adapter;
    final int position;

    CertDeleteListener(CertManageAdapter certManageAdapter, int i) {
        this.adapter = certManageAdapter;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.adapter.manageView.eventListener != null) {
            Pair pair = (Pair) this.adapter.entries.get(this.position);
            this.adapter.manageView.eventListener.onCertDeleted((String) pair.first, pair.second);
        }
        this.adapter.removeEntry(this.position);
        // Resetting the expanded index to -1 leaves no row showing a delete icon once the entries
        // have shifted.
        this.adapter.expandedIndex = -1;
        this.adapter.notifyDataSetChanged();
    }
}
