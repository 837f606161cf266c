package com.garsadex.activity.view;

import android.view.View;
import android.widget.AdapterView;

/** 点击证书: 选中该证书 */
class ItemClickListener implements AdapterView.OnItemClickListener {
    final CertManageView manageView;

    ItemClickListener(CertManageView certManageView) {
        this.manageView = certManageView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.manageView.certAdapter.setSelectedIndex(position);
    }
}
