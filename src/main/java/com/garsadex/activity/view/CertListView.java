package com.garsadex.activity.view;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

class CertListView extends ListView {
    final CertManageView manageView;

    public CertListView(CertManageView certManageView, Context context) {
        super(context);
        this.manageView = certManageView;
    }

    @Override // android.widget.ListView, android.widget.AbsListView, android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an AT_MOST height large enough to lay out every row
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST));
    }
}
