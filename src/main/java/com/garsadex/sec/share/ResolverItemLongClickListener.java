/*
 * On a long press of a list row, shows info options for that row's resolve entry and ignores
 * header rows.
 */
package com.garsadex.sec.share;

import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;

class ResolverItemLongClickListener implements AdapterView.OnItemLongClickListener{
	
	final ResolverActivity activity;
	
	ResolverItemLongClickListener(ResolverActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With two headers, position 2 maps to entry 0; a press on a header gives a negative index
		// and is not consumed.
		final int pos = position - activity.listView.getHeaderViewsCount();
        if (pos < 0) {
            return false;
        }
        ResolveInfo ri = activity.adapter.getResolveInfo(pos, true);
        activity.showInfoOptions(ri);
		return true;
	}
}
